// Stand-in for the billing service, not the real Google Play Billing library: it keeps the
// purchases in memory and takes no payment, so every purchase is answered unpaid. Only a test's
// own call to completePurchaseForTest() marks one paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public final class BillingClient {
    public interface PurchaseListener {
        void onPurchaseUpdated(boolean paid);
    }

    private static final Set<String> paid = new HashSet<>();
    private static String pendingProduct;
    private static PurchaseListener listener;

    private BillingClient() {
    }

    public static void setPurchaseListener(PurchaseListener purchaseListener) {
        listener = purchaseListener;
    }

    public static boolean isPaid(String productId) {
        return paid.contains(productId);
    }

    // The purchase stays pending, and is answered unpaid.
    public static void launchPurchase(Activity activity, String productId) {
        // The listener hears false before launchPurchase returns. The real Play Billing library
        // has no such static call and reports purchase updates later through a
        // PurchasesUpdatedListener.
        pendingProduct = productId;
        answer(false);
    }

    // The stand-in opens no purchase screen, so no activity result is its own.
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private static void answer(boolean isPaid) {
        if (listener != null) listener.onPurchaseUpdated(isPaid);
    }

    /** For tests only: pays the pending purchase and answers the listener paid. */
    public static void completePurchaseForTest() {
        if (pendingProduct == null) return;
        paid.add(pendingProduct);
        pendingProduct = null;
        answer(true);
    }

    /** For tests only: forgets every purchase. */
    public static void resetForTest() {
        paid.clear();
        pendingProduct = null;
    }
}
