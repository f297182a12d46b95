/*
 * Drives the profile screen: it keeps the current UserProfile, fills it from bus events or server
 * calls, and routes each action to the view, the event bus or the API. onShown must run first. It
 * attaches the presenter to the view, subscribes to bus events 210, 405 and 408, and fetches a
 * user alert; onHidden unregisters everything. Loading, history, location and live-update paths
 * post event 100 with true before their work and false when it ends. Requests are signed by
 * hashing an id with a fixed salt. The isUpdateReceived and isLiveUpdating flags are shared
 * between request callbacks, the delayed timeout and bus callbacks.
 */
package find.my.friends.ui.profile2;

import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import find.my.friends.bus.RxBus;
import find.my.friends.data.BaseResponse;
import find.my.friends.data.ConversationSummary;
import find.my.friends.data.MessageItem;
import find.my.friends.data.Preferences;
import find.my.friends.data.PurchaseRequest;
import find.my.friends.data.UserProfile;
import find.my.friends.utils.AppUtils;
import find.my.friends.utility_api.ApiRepository;
import find.my.friends.utility_api.RxTransformers;

import java.util.List;

public class ProfilePresenter implements ProfileContract.Presenter {
    private RxBus eventBus;
    private ApiRepository apiClient;
    private ProfileContract.View view;
    /**
     * Current profile, first set by bus event 210 and replaced by each getUserInfo result; most
     * actions dereference it directly, so they rely on it having been set.
     */
    private UserProfile profile;
    /**
     * Set by bus event 405 and read by the 15-second timeout; volatile so a write from one
     * callback is seen by the others.
     */
    private volatile boolean isUpdateReceived = false;
    /**
     * Chooses showLiveProfile over showProfile in onProfileUpdated, and makes onHidden tell the
     * view that updating stopped.
     */
    private volatile boolean isLiveUpdating = false;

    public ProfilePresenter(ProfileContract.View view) {

        this.view = view;
        this.eventBus = RxBus.getInstance();
        this.apiClient = ApiRepository.getInstance();
    }

    @Override
    public void onShown() {
        view.setPresenter(this);

        // Each subscription is keyed to this presenter, so unregister(this) in onHidden removes
        // all three.
        eventBus.subscribe(210, this, this::onProfileLoaded);
        eventBus.subscribe(405, this, this::onUpdateReceived);
        eventBus.subscribe(408, this, this::onRefreshRequested);

        // Turned back to false by hideLoading on completion or by onSimpleError on failure of the
        // alert request.
        eventBus.post(100, true);

        final String id = Preferences.getProfileId();
        // Which id goes into the hash differs by call: here the caller's own id, elsewhere the
        // target's id or both ids together.
        final String sign = AppUtils.hash(id + "YOUR_SIGN_SALT");

        apiClient.getUserAlert(id, sign, "1")
                .subscribe(this::showLocationInfo, this::onSimpleError, this::hideLoading);
    }

    /**
     * Takes the profile carried by event 210 (the cast throws for any other type), then reloads it
     * so the server copy replaces it.
     */
    private void onProfileLoaded(Object user) throws Exception {
        profile = (UserProfile) user;

        loadProfile();
    }

    @Override
    public void onHidden() {
        // Only announces the stop; the isLiveUpdating flag itself is left as it was.
        if (isLiveUpdating) {
            view.showLiveUpdatingStopped();
        }

        eventBus.unregister(this);
    }

    @Override
    public void loadProfile() {
        // The local branch and the remote branch each post false again (the remote one through
        // onLoadFinished or onLoadError); the no-profile branch posts only 199.
        eventBus.post(100, true);
        view.setSheetExpanded(false);

        if (profile != null && profile.id != null) {
            // Ids equal to "10" or containing "D" are shown from the local copy without a server
            // fetch; for example, id "D42" skips getUserInfo.
            if (profile.id.equals("10") || profile.id.contains("D")) {
                view.showProfile(profile);
                eventBus.post(100, false);
            } else {
                final String id = Preferences.getProfileId();
                final String pid = profile.id;
                final String sign = AppUtils.hash(id + "YOUR_SIGN_SALT");

                apiClient.getUserInfo(id, sign, pid)
                        .subscribe(this::onProfileUpdated, this::onLoadError, this::onLoadFinished);
            }
        } else {
            eventBus.post(199, null);
        }
    }

    /**
     * Stores the fetched copy so that later actions use it, then renders it with the live variant
     * while live updating is on.
     */
    private void onProfileUpdated(UserProfile userProfile) throws Exception {
        profile = userProfile;

        if (isLiveUpdating) {
            view.showLiveProfile(profile);
        } else {
            view.showProfile(profile);
        }
    }

    /**
     * Ends loading and posts 199, as the no-profile branch of loadProfile does, then shows the
     * error text.
     */
    private void onLoadError(Throwable throwable) throws Exception {
        eventBus.post(100, false);
        eventBus.post(199, null);
        view.showLoadError(throwable.getLocalizedMessage());
    }

    private void onLoadFinished() throws Exception {
        eventBus.post(100, false);
    }

    @Override
    public void requestLocationUpdate() {
        if (profile == null || profile.id == null) {
            return;
        }

        // Profile id "10" never sends a push: the view shows the primary contact when a phone
        // number is set, else the secondary contact when an email is set, else nothing.
        if (profile.id.equals("10")) {
            if (profile.phoneNumber != null && ! profile.phoneNumber.isEmpty()) {
                view.showPrimaryContact();
            } else if(profile.email != null && !profile.email.isEmpty()) {
                view.showSecondaryContact();
            }
            return;
        }

        eventBus.post(100, true);
        // Cleared before each request so that a 405 event received for an earlier request cannot
        // suppress this request's timeout.
        isUpdateReceived = false;

        final String id = Preferences.getProfileId();
        final String userId = profile.id;
        final String sign = AppUtils.hash(userId + "YOUR_SIGN_SALT");

        // Only friends get a push request; for anyone else the request is marked as not sent and
        // loading ends here.
        if (profile.isFriend()) {
            // There is no completion callback, so on success loading stays on until a 405 reload
            // or onUpdateTimeout ends it.
            apiClient.getLocationByPush(userId, id, sign).subscribe(this::scheduleUpdateCheck, this::onRequestError);
        } else {
            view.showNotFriend();
            view.setLocationRequestSent(false);
            eventBus.post(100, false);
        }
    }

    /**
     * On success it marks the request as sent and arms a check 15000 ms (15 s) later; new
     * Handler() binds to the looper of the thread running this callback.
     */
    private void scheduleUpdateCheck(BaseResponse response) throws Exception {
        if (response.success) {
            view.setLocationRequestSent(true);
            new Handler().postDelayed(this::onUpdateTimeout, 15000);
        } else {
            view.setLocationRequestSent(false);
            eventBus.post(100, false);
        }
    }

    /**
     * Each successful request arms its own timer, and none is cancelled; if no 405 event arrived,
     * the timer ends loading, reports the failure and shows the last known profile on the map.
     */
    private void onUpdateTimeout() {
        if (isUpdateReceived) {
            return;
        }

        eventBus.post(100, false);
        view.showLocationUpdateFailed();
        view.showOnMap(profile);
    }

    private void onRequestError(Throwable throwable) throws Exception {
        view.setLocationRequestSent(false);
        eventBus.post(100, false);
    }

    @Override
    public void openRoute() {
        // Only exactly 0 in both coordinates counts as no location; for example, latitude 0 with
        // longitude 12.5 still opens the route.
        if (profile.latitude == 0 && profile.longitude == 0) {
            view.showNoLocation();
        } else {
            view.openRoute(profile.latitude, profile.longitude);
        }
    }

    @Override
    public void openMessages() {
        // Builds the conversation target from the profile's id and name and posts it as event 206.
        final ConversationSummary friendInfo = new ConversationSummary();

        friendInfo.userId = profile.id;
        friendInfo.username = profile.getName();

        eventBus.post(206, friendInfo);
    }

    @Override
    public void openPlaces() {
        if (profile != null) {
            eventBus.post(220, profile);
        }
    }

    @Override
    public void toggleBlock() {
        final String myId = Preferences.getProfileId();
        final String id = profile.id;
        // This signature hashes the caller's id followed by the target's id; both endpoints get
        // the same three-field body.
        final String sign = AppUtils.hash( myId + id + "YOUR_SIGN_SALT");

        // The current blocked state picks the endpoint, and both results only reload the profile,
        // so the shown state comes from the server.
        if (profile.isBlocked()) {
            final JsonObject body = new JsonObject();
            body.addProperty("id", myId);
            body.addProperty("userid", id);
            body.addProperty("sign", sign);

            apiClient.apiService
                    .unblockUser(body)
                    .compose(RxTransformers.getObservableTransformer())
                    .subscribe(this::onUnblockResult, this::onActionError);
        } else {
            final JsonObject body = new JsonObject();
            body.addProperty("id", myId);
            body.addProperty("userid", id);
            body.addProperty("sign", sign);

            apiClient.apiService
                    .blockUser(body)
                    .compose(RxTransformers.getObservableTransformer())
                    .subscribe(this::onBlockResult, this::onActionError);
        }
    }

    private void onUnblockResult(BaseResponse response) throws Exception {
        loadProfile();
    }

    private void onBlockResult(BaseResponse response) throws Exception {
        loadProfile();
    }

    private void onActionError(Throwable throwable) throws Exception {
        view.showError(throwable.getLocalizedMessage());
    }

    @Override
    public void toggleFriend() {
        // Only asks the view to confirm; the server change happens in addFriend or removeFriend.
        if (profile.isFriend()) {
            view.confirmRemoveFriend(profile.getName());
        } else {
            view.confirmAddFriend(profile.getName());
        }
    }

    @Override
    public void addFriend() {
        final String id = Preferences.getProfileId();
        final String userId = profile.id;
        final String sign = AppUtils.hash(id + "YOUR_SIGN_SALT");

        // Profile id "10" also sends the profile's password; every other id sends null.
        apiClient
                .addFriend(
                        id,
                        userId,
                        sign,
                        userId.equals("10")  ? profile.password : null
                ).subscribe(this::onFriendAdded, this::onActionError);
    }

    /**
     * Shows the added message for any response that reaches here, then reloads to display the new
     * state.
     */
    private void onFriendAdded(BaseResponse response) throws Exception {
        view.showFriendAdded();
        loadProfile();
    }

    @Override
    public void removeFriend() {
        final String id = Preferences.getProfileId();
        final String userId = profile.id;
        final String sign = AppUtils.hash(id + "YOUR_SIGN_SALT");

        // Uses the same password rule as addFriend, which applies only to id "10".
        apiClient
                .deleteFriend(
                        id,
                        userId,
                        sign,
                        userId.equals("10")  ? profile.password : null
                ).subscribe(this::onRemoveComplete, this::onActionError);
    }

    private void onRemoveComplete(BaseResponse response) throws Exception {
        view.showFriendRemoved();
        loadProfile();
    }

    @Override
    public void loadHistory() {
        eventBus.post(100, true);

        final String id = Preferences.getProfileId();
        final String userId = profile.id;
        // This signature hashes the target's id; the history call takes the target first and the
        // caller's id last.
        final String sign = AppUtils.hash(userId + "YOUR_SIGN_SALT");

        if (profile.isFriend()) {
            apiClient
                    .getUserHistory(userId, sign, id)
                    .subscribe(this::onHistoryLoaded, this::onHistoryError, this::onHistoryComplete);
        } else {
            view.showNotFriend();
            eventBus.post(100, false);
        }
    }

    /**
     * Branches on the first item's name. "0" switches to tab 0 through event 216, "5" shows a
     * message with the profile's name, and anything else renders the list. An empty list shows the
     * empty state. Loading ends in onHistoryComplete rather than here.
     */
    private void onHistoryLoaded(List list) throws Exception {
        if (list.size() > 0) {
            if (((UserProfile) list.get(0)).getName().equals("0")) {
                setTab(0);
            } else if (((UserProfile) list.get(0)).getName().equals("5")) {
                view.showMessage(profile.getName());
            } else {
                view.showHistory(list);
            }
        } else {
            view.showEmptyHistory();
        }
    }

    private void onHistoryError(Throwable throwable) throws Exception {
        eventBus.post(100, false);
        view.showError(throwable.getLocalizedMessage());
    }

    private void onHistoryComplete() throws Exception {
        eventBus.post(100, false);
    }

    @Override
    public void checkSubscriptionHistory() {
        eventBus.post(100, true);

        final String id = Preferences.getProfileId();
        final String userId = profile.id;
        final String sign = AppUtils.hash(id + "YOUR_SIGN_SALT");

        // Registers a purchase of the fixed product with "FREE"; onHistoryChecked then loads the
        // history only when the server reports success.
        apiClient.addHistory(
                    new PurchaseRequest(
                            id,
                            userId,
                            sign,
                            "com.example.locator.history.month",
                            "FREE"
                    )
                ).subscribe(
                        this::onHistoryChecked,
                        this::onSimpleError,
                        this::onSubscriptionComplete
                );
    }

    private void onHistoryChecked(BaseResponse response) throws Exception {
        if (response.success) {
            loadHistory();
        }
    }

    private void onSubscriptionComplete() throws Exception {
        eventBus.post(100, false);
    }

    @Override
    public void setTab(int idx) {
        eventBus.post(216, idx);
    }

    @Override
    public void showOnMap() {
        if (profile != null) {
            view.showOnMap(profile);
        }
    }

    /**
     * Marks the pending location request as answered so that its timeout does nothing, then
     * reloads the profile and tells the view.
     */
    private void onUpdateReceived(Object event) throws Exception {
        isUpdateReceived = true;
        loadProfile();
        view.showLiveUpdated();
    }

    /**
     * Event 408 is only forwarded to the view.
     */
    private void onRefreshRequested(Object event) throws Exception {
        view.refreshLocation();
    }

    @Override
    public void setLiveUpdating(boolean shouldUpdate) {
        eventBus.post(100, true);

        if (shouldUpdate) {
            final String id = Preferences.getProfileId();
            final String sign = AppUtils.hash(id + "YOUR_SIGN_SALT");

            apiClient.apiService
                    .checkPremium(id, sign)
                    .compose(RxTransformers.getObservableTransformer())
                    .subscribe(this::onPremiumChecked, this::onPremiumError);
        } else {
            isLiveUpdating = false;
            view.showLiveUpdatingStopped();
            eventBus.post(100, false);
        }
    }

    /**
     * Response id "3" is the only value that can start live updating. Any other non-empty id posts
     * event 216 with 1, and an empty or null id just ends loading. With "3", the profile must
     * exist, must not be id "10", and must be a friend.
     */
    private void onPremiumChecked(BaseResponse response) throws Exception {
        if (!TextUtils.isEmpty(response.id)) {
            if (response.id.equals("3")) {
                if (profile == null || profile.id == null || profile.id.equals("10")) {
                    eventBus.post(100, false);
                    return;
                }

                if (profile.isFriend()) {
                    // The flag is set before the start request returns; onLiveNotAvailable or
                    // onLiveError clear it again if the start fails.
                    isLiveUpdating = true;
                    view.showLiveUpdatingStarted();

                    eventBus.post(100, true);

                    final String id = Preferences.getProfileId();
                    final String userId = profile.id;
                    final String sign = AppUtils.hash(userId + "YOUR_SIGN_SALT");

                    apiClient.apiService
                            .startLiveUpdating(userId, id, sign)
                            .compose(RxTransformers.getObservableTransformer())
                            .subscribe(this::onLiveNotAvailable, this::onLiveError);
                } else {
                    view.showNotFriend();
                    eventBus.post(100, false);
                }
            } else {
                eventBus.post(100, false);
                eventBus.post(216, 1);
            }
        } else {
            eventBus.post(100, false);
        }
    }

    private void onPremiumError(Throwable throwable) throws Exception {
        eventBus.post(100, false);
    }

    @Override
    public boolean isLiveUpdating() {
        return isLiveUpdating;
    }

    /**
     * Runs for each start response: it ends loading and, only when success is false, clears the
     * flag and tells the view.
     */
    private void onLiveNotAvailable(BaseResponse response) throws Exception {
        eventBus.post(100, false);
        if (! response.success) {
            isLiveUpdating = false;
            view.showLiveUpdatingStopped();
        }
    }

    private void onLiveError(Throwable throwable) throws Exception {
        isLiveUpdating = false;
        view.showLiveUpdatingStopped();
        eventBus.post(100, false);
    }

    /**
     * Receives the alert fetched in onShown and passes it to the view.
     */
    private void showLocationInfo(MessageItem messageItem) throws Exception {
        view.showLocationInfo(messageItem);
    }

    private void onSimpleError(Throwable throwable) throws Exception {
        eventBus.post(100, false);
    }

    private void hideLoading() throws Exception {
        eventBus.post(100, false);
    }

    @Override
    public void openLink(String url) {
        // The URL is posted unchanged as event 223; this presenter opens nothing itself.
        eventBus.post(223, url);
    }
}
