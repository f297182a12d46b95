/*
 * Verifies purchases reported by the subscription view with the server and reports the outcome
 * back to it. onPurchased sends the purchase token, package name, product id, selected type and a
 * hash of the profile id plus a fixed salt. A successful response tracks a purchase event, shows
 * success and posts bus event 199, while a failed response or stream error shows an error. onShown
 * posts events 101 and 102 with false and subscribes to 216, and onHidden posts them with true and
 * unregisters, so the two are called in pairs.
 */
package find.my.friends.ui.getting_subscription;

import androidx.collection.ArrayMap;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;

import find.my.friends.App;
import find.my.friends.bus.RxBus;
import find.my.friends.data.BaseResponse;
import find.my.friends.data.Preferences;
import find.my.friends.ui.getting_subscription.SubscriptionContract.SubscriptionPresenter;
import find.my.friends.ui.getting_subscription.SubscriptionContract.SubscriptionView;
import find.my.friends.utility_api.ApiRepository;
import find.my.friends.utility_api.RxTransformers;
import find.my.friends.utils.AppUtils;

import java.util.Map;

public final class SubscriptionPresenterImpl implements SubscriptionPresenter {

    private RxBus eventBus;
    private ApiRepository apiService;

    private SubscriptionView view;

    public SubscriptionPresenterImpl(SubscriptionView view) {
        this.view = view;

        this.eventBus = RxBus.getInstance();
        this.apiService = ApiRepository.getInstance();
    }

    @Override
    public void onShown() {
        eventBus.post(101, false);

        eventBus.post(102, false);

        // handleResult is subscribed with this presenter as the key, the same object onHidden
        // passes to unregister.
        eventBus.subscribe(216, this, this::handleResult);

        // Stores this presenter in the view; the fragment's own field already points here, so this
        // reassigns the same object.
        view.setPresenter(this);
    }

    @Override
    public void onHidden() {
        eventBus.post(101, true);

        eventBus.post(102, true);

        eventBus.unregister(this);
    }

    @Override
    public void onScreenEvent(final String title) {
        // The chosen link's title is the payload of bus event 223.
        eventBus.post(223, title);
    }

    @Override
    public void onPurchased(TransactionDetails details, String productId, String selected) {
        final String userId = Preferences.getProfileId();
        // Computed fresh for each purchase from the stored profile id.
        final String authorization = AppUtils.hash(
          userId
            +
          "YOUR_AUTH_SALT"
        );

        // Callers must ensure details.purchaseInfo.purchaseData is non-null. The fragment checks
        // this before calling.
        final String mToken = details.purchaseInfo.purchaseData.purchaseToken;

        Crashlytics.log(4, "IN_APP_PURCHASE_TAG", "Purchased by id=" + userId + ", subscriptionId=" + productId + ", selected="  + selected);

        // The response goes to handleVerification, which still checks its success flag, and any
        // stream error goes to handleError.
        apiService.apiService
          .setAndroidPremiumNew(
            userId,
            mToken,
            App.getInstance().getPackageName(),
            productId,
            authorization,
            selected)
          .compose(RxTransformers.getObservableTransformer())
          .subscribe(
            response -> handleVerification(details, response), this::handleError);
    }

    private void handleVerification(final TransactionDetails details, final BaseResponse response) throws Exception{
        if(response.success){
            Map<String, Object> eventValue = new ArrayMap<String, Object>();
            eventValue.put("af_content_id", details.purchaseInfo.purchaseData.productId);
            eventValue.put("af_currency", "USD");
            // Revenue is looked up by product id: each of the four listed ids maps to a fixed
            // amount, for example one_year_pro gives 44.99, and any other id leaves af_revenue out
            // of the map.
            switch(details.purchaseInfo.purchaseData.productId){
                case "com.unitech.imapp2.one_month_premium" : eventValue.put("af_revenue", 3.49); break;
                case "com.unitech.imapp2.one_year_premium" : eventValue.put("af_revenue", 29.9); break;
                case "com.unitech.imapp2.one_month_pro" : eventValue.put("af_revenue", 5.99); break;
                case "com.unitech.imapp2.one_year_pro" : eventValue.put("af_revenue", 44.99); break;
            }

            // Tracks the purchase event with AppsFlyer
            // Without AppsFlyerKey the event is not sent, and only a message is logged.
            AppsFlyerLib.getInstance().trackEvent(App.getInstance(), "af_purchase", eventValue);

            view.showSuccess();

            // After a verified purchase the same event 199 is posted as when the screen is closed.
            eventBus.post(199, null);
        }else{
            view.showError(response.error);
        }
    }

    private void handleError(final Throwable error) throws Exception{
        view.showError(error.getLocalizedMessage());
    }

    @Override
    public void onSubscriptionClosed() {
        eventBus.post(199, null);
    }

    // Result codes are not handled on this screen
    private void handleResult(Object result) throws Exception{
        ((Integer) result).intValue();
    }
}
