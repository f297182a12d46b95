/* Stand-in for the anjlab in-app billing library's PurchaseInfo (see BillingProcessor): holds the
 * purchase data of a completed purchase. */
package com.anjlab.android.iab.v3;

public class PurchaseInfo {

    public final PurchaseData purchaseData;

    PurchaseInfo(PurchaseData purchaseData) {
        this.purchaseData = purchaseData;
    }
}
