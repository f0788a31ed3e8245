// A stand-in for the Play Store's billing service, which Robolectric does not have. The app's
// own BillingClient.newBuilder(...).build() hands this client out when ShadowBillingBuilder is
// among a test's shadows (with com.android.billingclient.api.BillingClient$Builder among the instrumented packages).
// The remove-ads product is listed; a purchase answers unpaid (pending) unless a test's own
// call to setPaid(true) made it paid.
package standin;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class PlayStoreStandIn extends BillingClient {
    public static final String PRODUCT = "remove_ads";
    private static boolean paid;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    PlayStoreStandIn(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Only a test calls this: the next purchase, and the purchases listed, are paid. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static List<Purchase> purchases(boolean bought) {
        List<Purchase> list = new ArrayList<>();
        if (bought) {
            try {
                list.add(new Purchase("{\"productId\":\"" + PRODUCT + "\",\"purchaseState\":" + (paid ? 0 : 4)
                        + ",\"purchaseToken\":\"standin-" + PRODUCT + "\",\"acknowledged\":false}", "standin"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return list;
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        // Answers OK at once on the caller's thread; the library connects asynchronously and may
        // fail.
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    @Override
    public void endConnection() {
        ready = false;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public int getConnectionState() {
        return ready ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Every feature is reported unsupported, whatever is asked; the library asks the installed
        // store.
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            if (PRODUCT.equals(sku)) {
                try {
                    list.add(new SkuDetails("{\"productId\":\"" + PRODUCT + "\",\"type\":\"inapp\",\"price\":\"99 RUB\","
                            + "\"price_amount_micros\":99000000,\"price_currency_code\":\"RUB\",\"title\":\"Remove ads\"}"));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Only remove_ads is known, at a fixed price, and it is answered even when not connected,
        // where the library gives SERVICE_DISCONNECTED.
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), list);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown: whatever the params, the listener hears of one remove_ads
        // purchase before this returns.
        listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases(true));
        return result(BillingResponseCode.OK);
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases(paid));
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), purchases(paid));
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), new ArrayList<>());
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        // Always OK, yet later purchase lists still say acknowledged false; the library records
        // the acknowledgement.
        responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        // Always ITEM_NOT_OWNED, so nothing is ever consumed.
        responseListener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken());
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener confirmationListener) {
        confirmationListener.onPriceChangeConfirmationResult(result(BillingResponseCode.FEATURE_NOT_SUPPORTED));
    }
}
