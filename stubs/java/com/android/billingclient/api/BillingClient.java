// Stand-in for the Play Billing library: no store here, so a purchase answers unpaid unless a test says otherwise.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BillingClient {
    private static volatile boolean paidForTest = false;

    public interface PurchaseListener {
        void onPurchaseResult(boolean paid, String sku);
    }

    /**
     * The context is ignored and nothing is connected, unlike the Play Billing library, whose
     * client is built with newBuilder and must connect with startConnection before use.
     */
    public BillingClient(Context context) {
    }

    /** Answers on the main looper; paid is false unless a test called setPaidForTest(true). */
    public void launchPurchase(Activity activity, final String sku, final PurchaseListener listener) {
        final boolean paid = paidForTest;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResult(paid, sku);
            }
        });
    }

    /** Only a test's own call may set this; it starts false. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }
}
