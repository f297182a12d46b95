/* Stand-in for the anjlab in-app billing library's BillingProcessor (not on Maven Central; the
 * Google Play billing service it talks to is not here). It answers UNPAID: a purchase started with
 * subscribe() stays pending and never succeeds by itself. Only a test's own call to
 * completePendingPurchase(..) completes it, by handing the handler a TransactionDetails built from
 * the pending product id and the token the test gives. No licence key is checked or made.
 * Written from the callers (SubscriptionFragment): only the members they call, plus that hook. */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingProcessor {

    /** Request code of the purchase flow's activity result. */
    public static final int PURCHASE_FLOW_REQUEST_CODE = 32459;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_ERROR_INVALID_SIGNATURE = 102;

    /** The processor whose subscribe(..) waits for an answer (at most one purchase flow at a time). */
    private static BillingProcessor pending;

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    private final IBillingHandler handler;
    private final List<String> ownedProducts = new ArrayList<>();
    private final List<String> ownedSubscriptions = new ArrayList<>();
    private boolean initialized;
    private String pendingProductId;

    private BillingProcessor(IBillingHandler handler) {
        this.handler = handler;
    }

    /** The stand-in itself plays the billing service here, so it is always there. */
    public static boolean isIabServiceAvailable(Context context) {
        return true;
    }

    public static BillingProcessor newBillingProcessor(Context context, String licenseKey, String merchantId,
                                                       IBillingHandler handler) {
        return new BillingProcessor(handler);
    }

    /** Connects (here: at once) and tells the handler on the main thread, as the service would. */
    public void initialize() {
        initialized = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (initialized && handler != null) handler.onBillingInitialized();
        });
    }

    /** Starts a subscription purchase; it stays pending until a test completes it. */
    public boolean subscribe(Activity activity, String productId) {
        if (!initialized || productId == null || productId.isEmpty()) return false;
        pendingProductId = productId;
        pending = this;
        return true;
    }

    /**
     * Takes the purchase flow's result. No purchase screen is started here and no purchase can be
     * verified without a licence key, so a result with the flow's code ends the pending purchase
     * unpaid: cancelled, or refused as unverifiable.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_FLOW_REQUEST_CODE) return false;
        pendingProductId = null;
        if (pending == this) pending = null;
        if (handler != null) handler.onBillingError(resultCode == Activity.RESULT_OK
                ? BILLING_ERROR_INVALID_SIGNATURE : BILLING_RESPONSE_RESULT_USER_CANCELED, null);
        return true;
    }

    public void release() {
        initialized = false;
        if (pending == this) pending = null;
    }

    public List<String> listOwnedProducts() {
        return new ArrayList<>(ownedProducts);
    }

    public List<String> listOwnedSubscriptions() {
        return new ArrayList<>(ownedSubscriptions);
    }

    /**
     * Test hook: completes the pending subscription purchase with the given purchase token and
     * calls the handler's onProductPurchased. Returns false (and does nothing) when no purchase is
     * pending.
     */
    public static boolean completePendingPurchase(String purchaseToken) {
        BillingProcessor processor = pending;
        if (processor == null || processor.pendingProductId == null) return false;
        String productId = processor.pendingProductId;
        processor.pendingProductId = null;
        pending = null;
        processor.ownedSubscriptions.add(productId);
        TransactionDetails details = new TransactionDetails(new PurchaseInfo(new PurchaseData(productId, purchaseToken)));
        processor.handler.onProductPurchased(productId, details);
        return true;
    }
}
