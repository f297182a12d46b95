/*
 * Shows the pro subscription screen, starts a purchase through the in-app billing library and
 * hands each completed purchase to the presenter for server verification. onCreateView inflates
 * the layout and wires the pro view's link and buy callbacks and the back button to the presenter.
 * It then connects the BillingProcessor and only after that creates the presenter. Lifecycle calls
 * pair up: onStart shows the presenter, onStop hides it and onDestroy releases the billing
 * connection. Activity results go to the billing processor first, and the presenter reports back
 * through showSuccess and showError.
 */
package find.my.friends.ui.getting_subscription;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.jakewharton.rxbinding2.view.RxView;

import find.my.friends.App;
import find.my.friends.R;
import find.my.friends.ui.ScreenFragment;
import find.my.friends.ui.getting_subscription.SubscriptionContract.SubscriptionPresenter;
import find.my.friends.ui.getting_subscription.SubscriptionContract.SubscriptionView;
import find.my.friends.utils.AppUtils;
import find.my.friends.utils.Logger;

public class SubscriptionFragment extends ScreenFragment implements SubscriptionView {

    public static final String TAG = "find.my.friends.ui.getting_subscription.b";

    private View rootView;
    private ImageView backImageView;

    private SubscriptionProView proView;

    /**
     * Package-visible and filled at the end of onCreateView; every callback wired above reads this
     * field when it fires, not when it is wired, so it finds the presenter.
     */
    SubscriptionPresenter presenter;

    BillingProcessor billingProcessor;
    /**
     * Set just before each subscribe call and read when a purchase reports back, so the presenter
     * receives the type of the last buy started.
     */
    volatile String pendingProductType;

    @Override
    public final void setPresenter(SubscriptionPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final String getScreenTag() {
        return TAG;
    }

    @Override
    public final int getTitleId() {
        return R.string.fragment_getting_subscription_title;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_getting_subscription, container, false);

        proView = rootView.findViewById(R.id.fragment_getting_subscription_pro_view);
        proView.setOnClickListener(new SubscriptionProView.SubscriptionProListener() {
            @Override
            public void onTermsSelected() {
                presenter.onScreenEvent(getString(R.string.user_terms));
            }

            @Override
            public void onPrivacySelected() {
                presenter.onScreenEvent(getString(R.string.privacy_police));
            }

            @Override
            public void onDetailsSelected() {
                presenter.onScreenEvent(getString(R.string.subscription_details_pro));
            }

            @Override
            public void onBuySelected(int periodIndex) {
                // Every purchase started from this view carries the same type value, whichever
                // period is chosen.
                pendingProductType = "3";
                // Period 0 buys the monthly pro product and any other index buys the yearly one.
                // subscribe() buys both as subscriptions.
                billingProcessor.subscribe(
                  SubscriptionFragment.this.requireActivity(),
                  (periodIndex == 0) ? "com.unitech.imapp2.one_month_pro" : "com.unitech.imapp2.one_year_pro");
            }
        });


        backImageView = rootView.findViewById(R.id.fragment_getting_subscription_back_image_view);
        // Each click calls onBackClicked, which asks the presenter to close the screen.
        RxView.clicks(backImageView).subscribe(this::onBackClicked);

        // The warning is only a message: the billing processor below is still created and
        // initialized either way.
        if (!BillingProcessor.isIabServiceAvailable(requireContext())) {
            AppUtils.showMessage(App.getInstance(),
                    "In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16");
        }
        // Built without binding; initialize() below starts the connection, after which the
        // handler's callbacks can fire.
        this.billingProcessor = BillingProcessor.newBillingProcessor(requireContext(), "YOUR_LICENSE_KEY"
                , "YOUR_MERCHANT_ID", new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
                Logger.log(TAG, "onProductPurchased: " + productId);
                // onPurchased reads details.purchaseInfo.purchaseData without checks of its own, so
                // purchases lacking these fields are logged but not forwarded.
                if(details != null && details.purchaseInfo != null && details.purchaseInfo.purchaseData != null) {
                    presenter.onPurchased(details, productId, pendingProductType);
                }
            }

            @Override
            public void onBillingError(int errorCode, @Nullable Throwable error) {
                // Billing errors are only logged with their code; the view shows nothing for them.
                Logger.log(TAG, "onBillingError: " + Integer.toString(errorCode));
            }

            @Override
            public void onBillingInitialized() {
                Logger.log(TAG, "onBillingInitialized");
            }

            @Override
            public void onPurchaseHistoryRestored() {
                // Restored history is only logged, as counts and ids of owned managed products and
                // subscriptions; nothing reaches the presenter.
                Logger.log(TAG, "onPurchaseHistoryRestored");
                Logger.log(TAG, "mBillingProcessor.listOwnedProducts().size(): " + billingProcessor.listOwnedProducts().size());
                Logger.log(TAG, "mBillingProcessor.listOwnedSubscriptions().size(): " + billingProcessor.listOwnedSubscriptions().size());
                for (String sku : billingProcessor.listOwnedProducts()) {
                    Logger.log(TAG, "Owned Managed Product: " + sku);
                }
                for (String sku : billingProcessor.listOwnedSubscriptions()) {
                    Logger.log(TAG, "Owned Subscription: " + sku);
                }
            }
        });
        this.billingProcessor.initialize();

        // The presenter is set here when the view is built. onStart and onStop below rely on it existing.
        presenter = new SubscriptionPresenterImpl(this);
        return rootView;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Each start shows the presenter, which subscribes on the bus again and stores itself here
        // through setPresenter; onStop undoes the subscription.
        presenter.onShown();
    }

    @Override
    public final void onStop() {
        super.onStop();
        presenter.onHidden();
    }

    @Override
    public final void onDestroy() {
        // Releases the billing service connection
        if (billingProcessor != null) billingProcessor.release();
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handleActivityResult returns true when the result belongs to a billing purchase flow;
        // only other results go to the default handling.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onBackClicked(final Object view) throws Exception {
        presenter.onSubscriptionClosed();
    }

    @Override
    public void showSuccess() {
        // Called by the presenter after the server accepts a purchase; requireContext() throws if
        // the fragment is no longer attached by then.
        Toast.makeText(requireContext(), getString(R.string.fragment_getting_subscription_success), Toast.LENGTH_LONG).show();
    }

    @Override
    public void showError(String errorMessage) {
        // The message is the format argument of the error string, either the server's error text
        // or the throwable's localized message.
        Toast.makeText(requireContext(), getString(R.string.fragment_getting_subscription_error, errorMessage), Toast.LENGTH_LONG).show();
    }
}
