/*
 * Presenter for the profile screen: loads the user's profile from the API, keeps it, and turns the
 * view's requests into numbered events on the shared RxBus. onShown hands itself to the view,
 * posts event 100 with true and requests user info signed with a hash of the stored profile id
 * plus a fixed suffix. The result goes to view.showProfile, and event 100 is posted with false
 * once the request ends or fails. Events, history and map visibility navigation carry the loaded
 * profile as payload, so they fire only after a profile has arrived.
 */
package find.my.friends.ui.profile;

import android.content.Context;
import android.os.Build;

import find.my.friends.R;
import find.my.friends.bus.RxBus;
import find.my.friends.data.BaseResponse;
import find.my.friends.data.Preferences;
import find.my.friends.data.UserProfile;
import find.my.friends.utils.AppUtils;
import find.my.friends.utility_api.ApiRepository;

public final  class ProfileInfoPresenterImpl implements ProfileInfoContract.ProfileInfoPresenter {

    private ProfileInfoContract.ProfileInfoView view;

    private RxBus eventBus;
    private ApiRepository apiClient;

    /**
     * Last loaded profile; null until the first getUserInfo result arrives, and the methods that
     * need it skip their work while it is null.
     */
    private UserProfile profile;

    public ProfileInfoPresenterImpl(ProfileInfoContract.ProfileInfoView view) {
        this.view = view;

        eventBus = RxBus.getInstance();
        apiClient = ApiRepository.getInstance();
    }

    @Override
    public void onShown() {
        view.setPresenter(this);

        eventBus.post(100, true);
        String userId = Preferences.getProfileId();
        // The signature is the hash of the id joined with a fixed suffix; logout and the search
        // presenter build it the same way.
        String sign = AppUtils.hash(userId + "YOUR_SIGNATURE_SALT");
        // userId fills both the first and the third argument.
        apiClient.getUserInfo(userId, sign, userId)
                .subscribe(this::onProfileLoaded, this::onRequestFailed, this::onLoadingFinished);
    }

    @Override
    public void onHidden() {
        eventBus.unregister(this);
    }

    private void onProfileLoaded(UserProfile profile) throws Exception {
        this.profile = profile;
        view.showProfile(profile);
    }

    /**
     * A failed request ends the same way as a completed one, posting event 100 with false; the
     * error itself is dropped.
     */
    private void onRequestFailed(Throwable throwable) throws Exception {
        onLoadingFinished();
    }

    private void onLoadingFinished() throws Exception {
        eventBus.post(100, false);
    }

    @Override
    public void openEditProfile() {
        eventBus.post(202, null);
    }

    @Override
    public void sendIssueReport(Context context) {
        // Without a loaded profile id nothing is sent; otherwise the mail text gets the profile
        // id, a fixed version string, the OS release, the device model and the locale's country.
        if (profile != null && profile.id != null) {
            final String versionName = "1.1.5";

            AppUtils.sendEmail(context, context.getString(R.string.support_email), context.getString(R.string.app_issue_mail_subject),
                    context.getString(R.string.app_issue_mail_text, profile.id, versionName, Build.VERSION.RELEASE, Build.MODEL, context.getResources().getConfiguration().locale.getCountry()));
        }
    }

    @Override
    public void logout() {
        String userId = Preferences.getProfileId();
        String sign = AppUtils.hash(userId + "YOUR_SIGNATURE_SALT");
        // Sends an empty token for this user; success and error both go to empty handlers, so the
        // outcome is ignored.
        apiClient.updateFcmToken(userId, "", sign)
                .subscribe(ProfileInfoPresenterImpl::onProfileUpdated, ProfileInfoPresenterImpl::onError);

        // The stored id is cleared at once, without waiting for the request, which already holds
        // userId from above.
        Preferences.clearProfileId();

        eventBus.post(215, null);
    }

    private static void onProfileUpdated(BaseResponse response) throws Exception {

    }

    private static void onError(Throwable throwable) throws Exception {

    }

    @Override
    public void openEvents() {
        if (profile != null) {
            eventBus.post(220, profile);
        }
    }

    @Override
    public void openHistory() {
        if (profile != null) {
            eventBus.post(225, profile);
        }
    }

    @Override
    public void openSubscriptions() {
        // Needs no loaded profile and always posts 216 with the value 1.
        eventBus.post(216, 1);
    }

    @Override
    public void openMapVisibilitySettings() {
        if (profile != null) {
            eventBus.post(218, profile);
        }
    }
}
