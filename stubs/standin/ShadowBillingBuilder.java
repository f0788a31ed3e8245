// Robolectric shadow that makes the app's BillingClient builder hand out the Play Store
// stand-in (PlayStoreStandIn) instead of the real client, which finds no store under Robolectric.
package standin;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(BillingClient.Builder.class)
public class ShadowBillingBuilder {
    @RealObject
    private BillingClient.Builder realBuilder;
    private PurchasesUpdatedListener listener;

    @Implementation
    public BillingClient.Builder setListener(PurchasesUpdatedListener purchasesUpdatedListener) {
        listener = purchasesUpdatedListener;
        return realBuilder;
    }

    @Implementation
    public BillingClient build() {
        // Never throws, unlike the library's build() without a listener or
        // enablePendingPurchases().
        return new PlayStoreStandIn(listener);
    }
}
