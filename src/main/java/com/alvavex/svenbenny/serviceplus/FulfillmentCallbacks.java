/*
 * Groups the callback interfaces, one per kind of result, through which asynchronous calls hand
 * their results back. The app-config, check-access and library callbacks have only a result
 * method, so they give no failure path. The issues, subscriptions and purchase-verify callbacks
 * each pair a result method with onFailure. The registration and download callbacks report only
 * success or failure.
 */
package com.alvavex.svenbenny.serviceplus;

import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;
import com.alvavex.svenbenny.serviceplus.pojos.CheckAccess;
import com.alvavex.svenbenny.serviceplus.pojos.Library;
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue;
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription;

import java.util.List;

@Deprecated
public class FulfillmentCallbacks {
    @Deprecated
    public interface AppConfigCallback {
        void onAppConfig(AppConfig config);
    }

    @Deprecated
    public interface CheckAccessCallback {
        void onCheckAccess(CheckAccess access);
    }

    @Deprecated
    public interface LibraryCallback {
        void onLibrary(Library library);
    }

    @Deprecated
    public interface IssuesCallback {
        void onIssues(List<ServicePlusIssue> issues);

        void onFailure();
    }

    @Deprecated
    public interface SubscriptionsCallback {
        void onSubscriptions(List<ServicePlusSubscription> subscriptions);

        void onFailure();
    }

    @Deprecated
    public interface PurchaseVerifyCallback {
        /**
         * A false isValid is a delivered result and is distinct from onFailure.
         */
        void onResult(boolean isValid);
        void onFailure();
    }

    @Deprecated
    public interface RegistrationCallback {
        void onSuccess();
        void onFailure();
    }

    @Deprecated
    public interface DownloadCallback {
        void onSuccess();
        void onFailure();
    }
}
