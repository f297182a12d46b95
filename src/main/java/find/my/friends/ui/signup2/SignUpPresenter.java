/*
 * Runs sign-up. uploadImage sends the chosen file and keeps the returned URL. register sends the
 * name, the stored login and the password to one of two endpoints, chosen by confirmRequired,
 * which bus event 213 sets. A successful registration stores the id and login, sends the FCM token
 * without waiting for it, fetches the new user's info, stamps it with the avatar URL and friends
 * visibility, and saves it. Only after that save succeeds does the view move to the main screen.
 * Failures of the upload, registration, user-info and save calls show an error and post event 100
 * with false.
 */
package find.my.friends.ui.signup2;

import android.text.TextUtils;
import android.util.Patterns;

import com.appsflyer.AppsFlyerLib;

import find.my.friends.bus.RxBus;
import find.my.friends.data.BaseResponse;
import find.my.friends.data.Preferences;
import find.my.friends.data.UserProfile;
import find.my.friends.enums.Visibility;
import find.my.friends.utils.AppUtils;
import find.my.friends.profiles.SignUpRequest;
import find.my.friends.profiles.UserData;
import find.my.friends.utility_api.ApiRepository;
import find.my.friends.utility_api.RxTransformers;

import java.io.File;

public final class SignUpPresenter implements SignUpContract.Presenter {
    private ApiRepository apiClient;
    private RxBus eventBus;
    private SignUpContract.View view;
    private volatile UserProfile profile = null;
    /**
     * Defaults to true, so register uses the confirm endpoint unless event 213 has delivered
     * false.
     */
    private volatile boolean confirmRequired = true;
    /**
     * Set only when an upload returns a valid web URL; otherwise the saved profile's picUrl
     * becomes null.
     */
    private volatile String avatarUrl;
    /**
     * Read from Preferences when event 213 arrives and sent by register; it stays null if that
     * event never came.
     */
    private volatile String login;

    public SignUpPresenter(SignUpContract.View view) {

        this.view = view;
        this.eventBus = RxBus.getInstance();
        this.apiClient = ApiRepository.getInstance();
    }

    @Override
    public void onShown() {
        view.setPresenter(this);

        eventBus.subscribe(213, this, this::onVerificationResult);
    }

    private void onVerificationResult(Object verified) throws Exception {
        // Unboxes the event value, so a payload that is not a Boolean throws here.
        confirmRequired = (boolean) verified;

        login = Preferences.getProfileName();
    }

    @Override
    public void onHidden() {
        eventBus.unregister(this);
    }

    @Override
    public void uploadImage(String path) {
        eventBus.post(100, true);

        final File dest = new File(path);
        // A path with no file behind it ends loading without showing any error.
        if (! dest.exists()) { eventBus.post(100, false); return; }

        apiClient.uploadFile(dest)
                .subscribe(this::handleUploadResult, this::onUploadError);
    }

    private void handleUploadResult(String response) throws Exception {
        // the URL follows a 9-character prefix in the upload response
        final String url = response.substring(9, response.length());

        // A web URL becomes the avatar; any other non-empty text is shown as the upload error, and
        // an empty remainder shows "Unknown error".
        if (!TextUtils.isEmpty(url)) {
            if (Patterns.WEB_URL.matcher(url).matches()) {
                avatarUrl = url;
                view.showAvatar(url);
                eventBus.post(100, false);
            } else {
                view.showUploadError(url);
                eventBus.post(100, false);
            }
        } else {
            view.showUploadError("Unknown error");
            eventBus.post(100, false);
        }
    }

    private void onUploadError(Throwable throwable) throws Exception {
        throwable.printStackTrace();
        view.showUploadError(throwable.getLocalizedMessage());
        eventBus.post(100, false);
    }

    @Override
    public void register(String name, String password) {
        eventBus.post(100, true);

        // Both endpoints receive this same request; only the endpoint and the success handler
        // differ.
        final SignUpRequest request = new SignUpRequest(name, login, password);

        if (confirmRequired) {
            apiClient.apiService
                    .registration(request)
                    .compose(RxTransformers.getObservableTransformer())
                    .subscribe(this::onConfirmRegisterResponse, this::onRegistrationError);
        } else {
            apiClient.apiService
                    .registrationWithoutConfirm(request)
                    .compose(RxTransformers.getObservableTransformer())
                    .subscribe(this::onRegisterResponse, this::onRegisterFailure);
        }
    }

    /**
     * Matches onRegisterResponse except that it also sets the AppsFlyer customer user id from
     * response.id.
     */
    private void onConfirmRegisterResponse(BaseResponse response) throws Exception {
        if (response.success) {
            AppsFlyerLib.getInstance().setCustomerUserId(response.id);

            // The id must be stored before it is read back on the next lines, because the
            // signature and both calls use the stored value.
            Preferences.setProfileId(response);
            Preferences.setProfileName(login);

            final String id = Preferences.getProfileId();
            final String sign = AppUtils.hash(id + "YOUR_SIGN_SALT");
            final String fcmToken = Preferences.getFcmToken();

            // The token update does not hold up the next call, and both its result and its error
            // are ignored.
            apiClient.updateFcmToken(id, fcmToken, sign)
                    .subscribe(SignUpPresenter::onFcmResponse, SignUpPresenter::ignoreError);

            // Fetches the new user's own info by passing the same id as both caller and target.
            apiClient.getUserInfo(id, sign, id).subscribe(this::saveConfirmedProfile, this::onSessionError);
        } else {
            view.showError(response.error);
            eventBus.post(100, false);
        }
    }

    private void saveConfirmedProfile(UserProfile userProfile) throws Exception {
        profile = userProfile;
        // Overwrites picUrl with avatarUrl, null included, and forces friends visibility before
        // saving.
        profile.picUrl = avatarUrl;
        profile.visibility = Visibility.FRIENDS.code;

        apiClient.updateUser(new UserData(profile)).subscribe(this::onProfileSaved, this::onProfileError);
    }

    private void onProfileSaved(BaseResponse response) throws Exception {
        if (response.success) {
            // Loading is not posted false on this path, because the screen is replaced.
            view.navigateToMain();
        } else {
            view.showError(response.error);
            eventBus.post(100, false);
        }
    }

    private void onProfileError(Throwable throwable) throws Exception {
        view.showError(throwable.getLocalizedMessage());
        eventBus.post(100, false);
    }

    private void onSessionError(Throwable throwable) throws Exception {
        view.showError(throwable.getLocalizedMessage());
        eventBus.post(100, false);
    }

    private void onRegistrationError(Throwable throwable) throws Exception {
        view.showError(throwable.getLocalizedMessage());
        eventBus.post(100, false);
    }

    private void onRegisterResponse(BaseResponse response) throws Exception {
        if (response.success) {
            Preferences.setProfileId(response);
            Preferences.setProfileName(login);

            final String id = Preferences.getProfileId();
            final String sign = AppUtils.hash(id + "YOUR_SIGN_SALT");
            final String fcmToken = Preferences.getFcmToken();

            apiClient.updateFcmToken(id, fcmToken, sign)
                    .subscribe(SignUpPresenter::onUpdateResponse, SignUpPresenter::onUpdateError);

            apiClient.getUserInfo(id, sign, id).subscribe(this::saveProfile, this::onResponseFailure);
        } else {
            view.showError(response.error);
            eventBus.post(100, false);
        }
    }

    private void saveProfile(UserProfile userProfile) throws Exception {
        // Same steps as saveConfirmedProfile, with the handlers of the path that needs no
        // confirmation.
        profile = userProfile;
        profile.picUrl = avatarUrl;
        profile.visibility = Visibility.FRIENDS.code;

        apiClient.updateUser(new UserData(profile)).subscribe(this::onProfileResponse, this::onProfileFailure);
    }

    private void onProfileResponse(BaseResponse response) throws Exception {
        if (response.success) {
            view.navigateToMain();
        } else {
            view.showError(response.error);
            eventBus.post(100, false);
        }
    }

    private void onProfileFailure(Throwable throwable) throws Exception {
        view.showError(throwable.getLocalizedMessage());
        eventBus.post(100, false);
    }

    private void onResponseFailure(Throwable throwable) throws Exception {
        view.showError(throwable.getLocalizedMessage());
        eventBus.post(100, false);
    }

    private void onRegisterFailure(Throwable throwable) throws Exception {
        view.showError(throwable.getLocalizedMessage());
        eventBus.post(100, false);
    }

    private static void onUpdateResponse(BaseResponse baseResponse) throws Exception {
        //do nothing
    }

    private static void onUpdateError(Throwable throwable) throws Exception {
        //do nothing
    }

    private static void onFcmResponse(BaseResponse baseResponse) throws Exception {
        //do nothing
    }

    private static void ignoreError(Throwable throwable) throws Exception {
        //do nothing
    }
}
