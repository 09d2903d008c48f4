/*
 * Shows the premium offer for the product named by the "key" argument and starts a purchase
 * through BillingClient when the buy button is pressed. The purchase callback sets the static
 * AppHelper.isPremium flag after a successful payment and writes the outcome into the status text.
 * The title is set in onResume.
 */
package com.garrivia.chineserecipes.categories;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.garrivia.chineserecipes.R;
import com.garrivia.chineserecipes.utils.AppHelper;

/**
 * The premium offer for the product "key" (from the in-app banner); the buy button starts the
 * purchase and shows its outcome.
 */
public class PremiumFragment extends Fragment {
    String key = "";
    TextView statusText;

    public PremiumFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_premium, container, false);
        statusText = (TextView) rootView.findViewById(R.id.purchase_status);
        try {
            // key stays "" when the argument is missing or unreadable; the offer text then ends
            // with a bare space.
            key = (String) getArguments().getSerializable("key");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) rootView.findViewById(R.id.premium_offer)).setText(getString(R.string.premium_offer) + " " + key);
        rootView.findViewById(R.id.buy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Tracking has its own try, so a tracking failure never stops the purchase.
                    AppHelper.trackEvent("Premium", "buy clicked", key, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // A new BillingClient is created on each click, and the same key is passed as
                    // the product.
                    new BillingClient(getActivity()).launchPurchase(getActivity(), key, new BillingClient.PurchaseListener() {
                        @Override
                        public void onPurchaseResult(boolean paid, String sku) {
                            try {
                                if (paid) {
                                    // isPremium is a static, process-wide flag; here it is only
                                    // ever set to true and never reset.
                                    AppHelper.isPremium = true;
                                    // The result text replaces any previous outcome, so repeated
                                    // attempts show only the latest one.
                                    statusText.setText(R.string.purchase_completed);
                                } else {
                                    statusText.setText(R.string.purchase_not_completed);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Set on resume rather than on create, so the title comes back after returning from
            // another screen.
            getActivity().setTitle(getString(R.string.premium_title));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
