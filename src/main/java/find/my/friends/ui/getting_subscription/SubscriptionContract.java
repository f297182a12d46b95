/*
 * Defines how the subscription screen's view and presenter talk: the view receives its presenter
 * and shows a success toast or an error message, and the presenter takes link events, closing and
 * finished purchases.
 */
package find.my.friends.ui.getting_subscription;

import com.anjlab.android.iab.v3.TransactionDetails;

import find.my.friends.ui.ActionListener;
import find.my.friends.ui.ValueCallback;

public interface SubscriptionContract {

    interface SubscriptionView extends ValueCallback<SubscriptionPresenter> {
        void showSuccess();
        void showError(String message);
    }

    interface SubscriptionPresenter extends ActionListener {
        void onScreenEvent(String title);
        void onSubscriptionClosed();
        void onPurchased(TransactionDetails details, String productId, String subscriptionType);
    }
}
