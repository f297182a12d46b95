/* Stand-in for the anjlab in-app billing library's PurchaseData (see BillingProcessor): the fields
 * the app reads, the purchased product id and the purchase token. */
package com.anjlab.android.iab.v3;

public class PurchaseData {

    public String productId;
    public String purchaseToken;

    PurchaseData(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }
}
