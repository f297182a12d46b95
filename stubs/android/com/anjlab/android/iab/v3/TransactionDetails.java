/* Stand-in for the anjlab in-app billing library's TransactionDetails (see BillingProcessor): the
 * details of a completed purchase, only ever built by BillingProcessor.completePendingPurchase. */
package com.anjlab.android.iab.v3;

public class TransactionDetails {

    public final PurchaseInfo purchaseInfo;

    TransactionDetails(PurchaseInfo purchaseInfo) {
        this.purchaseInfo = purchaseInfo;
    }
}
