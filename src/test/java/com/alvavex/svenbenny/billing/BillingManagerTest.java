/*
 * Starts the BillingManager singleton for one store code at a time. It checks that initialization
 * posts a single EventBus event with response code 0, then that a purchase reports one nonzero
 * response code to its listener. The test registers itself on the default EventBus so that onEvent
 * collects the init codes. tearDown unregisters it and disposes the singleton, so the next test
 * initializes afresh.
 */
package com.alvavex.svenbenny.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alvavex.svenbenny.billing.events.BillingManagerInitCompleteEvent;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    private final List<Integer> initCodes = new ArrayList<Integer>();
    private final List<Integer> purchaseCodes = new ArrayList<Integer>();

    /**
     * EventBus finds this method by its onEvent name and argument type, and calls it for each
     * BillingManagerInitCompleteEvent posted while the test is registered.
     */
    public void onEvent(BillingManagerInitCompleteEvent event) {
        initCodes.add(event.mResponscode);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        BillingManager.INSTANCE.dispose();
    }

    @Test
    public void amazonStoreStartsAndNothingIsPaid() {
        startStoreAndBuy(1, ProductDetails.TYPE_INAPP);
    }

    @Test
    public void googleStoreStartsAndNothingIsPaidOrOwned() {
        startStoreAndBuy(2, ProductDetails.TYPE_SUBSCRIPTION);
        // The subscription audit asks the store whether the product is owned: it is not.
        assertFalse(BillingManager.INSTANCE.consume(new ProductDetails("sub.monthly", ProductDetails.TYPE_SUBSCRIPTION)));
    }

    private void startStoreAndBuy(int store, int type) {
        // Registration comes before init so the completion event is not missed.
        EventBus.getDefault().register(this);
        BillingManager.INSTANCE.init(store, RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, initCodes.size());
        assertEquals(0, (int) initCodes.get(0));
        assertTrue(BillingManager.INSTANCE.isInitialized());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingManager.INSTANCE.purchase(activity, new ProductDetails("issue.42", type), new BillingManager.PurchaseListener() {
            @Override
            public void onPurchaseFinished(int responseCode, ProductDetails sku) {
                purchaseCodes.add(responseCode);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, purchaseCodes.size());
        // Any nonzero code passes; the test only checks that the purchase did not report code 0.
        assertNotEquals(0, (int) purchaseCodes.get(0));
    }
}
