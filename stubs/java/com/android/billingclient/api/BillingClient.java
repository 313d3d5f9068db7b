// Stand-in for Google Play Billing (not served here): answers unpaid. No purchases unless test code puts one
// in `purchases`; a purchase flow ends cancelled, without one. Products come from the table below.
// Every answer comes later, on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * startConnection always reports OK and onBillingServiceDisconnected is never called, whereas the
 * library connects to the Google Play service and can report a failure or a lost connection.
 */
public class BillingClient {

    /** The purchases the store holds for this user: empty (unpaid) unless test code adds one. */
    public static final List<Purchase> purchases = new ArrayList<>();

    private static final String[] PRODUCTS = {
            "{\"productId\":\"pn_coban\",\"type\":\"inapp\",\"title\":\"Basic\",\"price\":\"$1.99\"}",
            "{\"productId\":\"pn_caocap\",\"type\":\"inapp\",\"title\":\"Advanced\",\"price\":\"$4.99\"}",
            "{\"productId\":\"pn_vip\",\"type\":\"inapp\",\"title\":\"VIP\",\"price\":\"$9.99\"}"
    };

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ended;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing in this stub; in the library it turns on support for pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private void post(Runnable answer) {
        handler.post(() -> {
            if (!ended) {
                answer.run();
            }
        });
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ended = false;
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ended = true;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        // The store sells one-time products only.
        List<Purchase> list = ProductType.INAPP.equals(params.productType) ? new ArrayList<Purchase>(purchases) : new ArrayList<Purchase>();
        post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> list = new ArrayList<>();
        try {
            for (String json : PRODUCTS) {
                SkuDetails details = new SkuDetails(json);
                if (params.skus.contains(details.getSku()) && params.type.equals(details.type)) {
                    list.add(details);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    /** Hands over the purchases of that product the store holds; with none the user has cancelled. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown here, unlike the library, which opens the Google Play
        // purchase flow.
        List<Purchase> bought = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.getProducts().contains(params.skuDetails.getSku())) {
                bought.add(purchase);
            }
        }
        post(() -> {
            if (listener != null) {
                if (bought.isEmpty()) {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                } else {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), bought);
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
            }
        }
        post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }
}
