/*
 * Shows the purchased products from IssueManager in an untitled dialog list, one row per product
 * with its title, description and a price button. onCreateView copies the products into a new list
 * and hands it to the inner adapter, and onDestroyView detaches the adapter again. Each row's
 * button posts a PurchaseProductEvent for that row's product on the default EventBus, leaving the
 * purchase itself to whatever subscribes.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent;
import com.pagesuite.umcdroid.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import de.greenrobot.event.EventBus;

public class SubscriptionsFragment extends DialogFragment {

    private static final String logTag = SubscriptionsFragment.class.getSimpleName();

    private ListView listView;
    private SubscriptionsAdapter adapter;

    public static SubscriptionsFragment newInstance() {
        SubscriptionsFragment fragment = new SubscriptionsFragment();

        // STYLE_NO_TITLE with theme 0 keeps the default dialog theme but drops the title bar.
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.subscriptions_list_view, container, false);

        if (fragmentView == null) {
            fragmentView = null;
        } else {
            listView = (ListView) fragmentView.findViewById(R.id.subscriptions_list);

            IssueManager issueManager = IssueManager.getInstance();
            // Copied into a new ArrayList so adapter edits such as addAll or remove change this
            // list, not the collection IssueManager returned.
            List<ProductInfo> productInfos = new ArrayList<>(issueManager.getPurchasedProducts());
            // Resource 0 is passed because getView inflates its own item layout instead of using
            // the adapter's resource.
            adapter = new SubscriptionsAdapter(getActivity(), 0, productInfos);
            listView.setAdapter(adapter);
        }

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        // Clearing the adapter before super drops the list's reference to the adapter when the
        // view is torn down.
        listView.setAdapter(null);

        super.onDestroyView();
    }

    private class SubscriptionsAdapter extends ArrayAdapter<ProductInfo> {

        public SubscriptionsAdapter(Context context, int resource, List<ProductInfo> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ProductInfo productInfo = getItem(position);

            View view;
            // A recycled row is reused; a new item view is inflated only when the list supplies
            // none.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.subscriptions_list_item, parent, false);
            } else {
                view = convertView;
            }

            if (view == null) {
                Logger.error(logTag, "Unable to inflate subscriptions_list_item");
                view = null;
            } else {
                String titleText = productInfo.getTitle();
                TextView titleTextView = (TextView) view.findViewById(R.id.product_title);

                // An empty or null text hides its view, and a non-empty one sets it VISIBLE again,
                // which a recycled row needs after an earlier row hid it.
                if (TextUtils.isEmpty(titleText)) {
                    titleTextView.setVisibility(View.GONE);
                } else {
                    titleTextView.setText(titleText);
                    titleTextView.setVisibility(View.VISIBLE);
                }

                String descriptionText = productInfo.getDescription();
                TextView descriptionTextView = (TextView) view.findViewById(R.id.product_description);

                if (TextUtils.isEmpty(descriptionText)) {
                    descriptionTextView.setVisibility(View.GONE);
                } else {
                    descriptionTextView.setText(descriptionText);
                    descriptionTextView.setVisibility(View.VISIBLE);
                }

                Button purchaseButton = (Button) view.findViewById(R.id.purchase_button);

                // The listener is replaced on each bind and captures this position's product, so a
                // recycled row's button posts the event for the product now shown.
                purchaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().post(new PurchaseProductEvent(productInfo));
                    }
                });

                purchaseButton.setText(productInfo.getPrice());
            }

            return view;
        }

        // Replaces existing items that have the same id as an incoming one
        @Override
        public void addAll(Collection<? extends ProductInfo> collection) {
            // getId values are compared with ==, and the first match for each incoming product is
            // removed before super.addAll appends the whole collection. Example: items [1, 2] with
            // incoming [2] remove the old 2 at position 1, then append the new one, giving [1, 2].
            // count is read once before the loop, so it bounds the scan even after removals.
            int count = this.getCount();
            for (ProductInfo productInfo: collection) {
                for (int i =0; i < count; i++) {
                    ProductInfo productInfo1 = this.getItem(i);
                    if (productInfo1.getId() == productInfo.getId()) {
                        this.remove(productInfo1);
                        break;
                    }
                }
            }

            super.addAll(collection);
        }
    }
}
