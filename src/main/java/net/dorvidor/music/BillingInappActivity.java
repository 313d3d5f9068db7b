/*
 * Lists in-app products from Play Billing as buttons and records a purchase once it is confirmed.
 * onCreate connects the billing client, and after a successful setup it queries the product ids
 * and adds one button per returned product; a button starts the purchase flow. Purchases come back
 * to onPurchasesUpdated, where a purchased item is saved at once if already acknowledged,
 * otherwise after a successful acknowledgement. Saving sets the static flags in Constants, writes
 * preferences, returns result 555 and closes the screen.
 */
package net.dorvidor.music;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Arrays;
import java.util.List;

public class BillingInappActivity extends Activity implements PurchasesUpdatedListener {

    BillingClient billingClient;
    LinearLayout listProduct;

    // The products this screen sells.
    protected List<String> getProductIds() {
        // Subclasses override this to change the offer; the query below uses whatever it returns.
        return Arrays.asList("pn_coban", "pn_caocap");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.billing_inapp);
        listProduct = findViewById(R.id.listProduct);
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // If setup fails, no query runs and the screen stays empty; nothing retries the
                // connection.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingClient.querySkuDetailsAsync(
                            SkuDetailsParams.newBuilder()
                                    .setSkusList(getProductIds())
                                    .setType(BillingClient.ProductType.INAPP)
                                    .build(),
                            (billingResult1, skuDetailsList) -> {
                                // The query's result code is not checked; a null list simply shows
                                // no products.
                                if (skuDetailsList != null) {
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        showProduct(skuDetails);
                                    }
                                }
                            });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void showProduct(final SkuDetails skuDetails) {
        Button button = new Button(this);
        // The product's title and price, as formatted by Play, label the button.
        button.setText(skuDetails.getTitle() + " - " + skuDetails.getPrice());
        button.setOnClickListener(v -> billingClient.launchBillingFlow(this,
                BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()));
        listProduct.addView(button);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Cancelled or failed purchases and a null list return without any change.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null) {
            return;
        }
        for (final Purchase purchase : list) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Play refunds purchases that are not acknowledged in time, so an unacknowledged
                // purchase is saved only after acknowledgePurchase succeeds.
                if (purchase.isAcknowledged()) {
                    savePurchase(purchase);
                } else {
                    billingClient.acknowledgePurchase(
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build(),
                            billingResult1 -> {
                                // A failed acknowledgement saves nothing, and it is not retried
                                // here.
                                if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    savePurchase(purchase);
                                }
                            });
                }
            }
        }
    }

    // Saves what HomeFragment's restore saves for this purchase; 555 makes Home reload the page.
    private void savePurchase(Purchase purchase) {
        SharedPreferences.Editor editor = getSharedPreferences("MyPref", MODE_PRIVATE).edit();
        // pn_vip is checked first, then pn_caocap; any other product, such as pn_coban, counts as
        // the basic one.
        if (purchase.getProducts().contains("pn_vip")) {
            Constants.vip = 1;
            editor.putBoolean("INAPPVIP", true);
        } else if (purchase.getProducts().contains("pn_caocap")) {
            Constants.caocap = 1;
            editor.putBoolean("pn_cc", true);
            editor.putBoolean("INAPP", true);
        } else {
            Constants.coban = 1;
            editor.putBoolean("INAPP", true);
        }
        // commit writes synchronously, so the values are stored before the result is delivered.
        editor.commit();
        setResult(555);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Closes the billing connection opened in onCreate.
        billingClient.endConnection();
        super.onDestroy();
    }
}
