/*
 * Drives the map screen: when shown it registers bus handlers, requests the user's alert and asks
 * the view to check location access, then fetches friend lists or saved places from the API and
 * hands them to the view. Each request posts event 100 with true before it starts, and a later
 * success, completion or error callback posts false. Friend results are filtered to profiles with
 * both coordinates nonzero and cached in visibleFriends, which the push-location handler searches
 * for the pushing user. Requests are signed with a hash of an id joined to a fixed salt string.
 */
package find.my.friends.ui.map;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import find.my.friends.bus.RxBus;
import find.my.friends.data.BaseResponse;
import find.my.friends.data.MessageItem;
import find.my.friends.data.MessageRecord;
import find.my.friends.data.Preferences;
import find.my.friends.data.UserProfile;
import find.my.friends.events.Event;
import find.my.friends.utils.AppUtils;
import find.my.friends.utility_api.ApiRepository;

import java.util.ArrayList;
import java.util.List;

public class MapPresenterImpl implements MapContract.MapPresenter {
    private MapContract.MapView view;
    List<Event> markers = new ArrayList<>();
    List<UserProfile> friends = new ArrayList<>();
    List<UserProfile> visibleFriends = new ArrayList<>();
    private RxBus eventBus;
    private ApiRepository api;

    public MapPresenterImpl(MapContract.MapView view) {
        this.view = view;
        eventBus = RxBus.getInstance();
        api = ApiRepository.getInstance();
    }

    @Override
    public final void onShown() {
        view.setPresenter(this);
        // Handlers are registered with this presenter as owner, which is what onHidden passes to
        // unregister to drop all four at once.
        eventBus.subscribe(403, this, this::onLocationUpdate);
        eventBus.subscribe(406, this, this::onRefreshRequested);
        eventBus.subscribe(407, this, this::onFilterSelected);
        eventBus.subscribe(405, this, this::onLocationPushed);

        // event 100 toggles the loading indicator
        eventBus.post(100, true);
        String id = Preferences.getProfileId();
        // Most requests below sign with this hash of the own profile id plus the salt;
        // onUserSelected hashes the selected friend's id instead.
        String sign = AppUtils.hash(id + "YOUR_SIGN_SALT");
        // onAlertLoaded shows the alert, while onAlertComplete or onAlertError posts the loading
        // flag back to false.
        api.getUserAlert(id, sign, "0")
                .subscribe(this::onAlertLoaded, this::onAlertError, this::onAlertComplete);
        // Runs as soon as the alert request is started, without waiting for its result.
        view.checkLocationAccess();
    }

    @Override
    public final void onHidden() {
        eventBus.unregister(this);
    }

    @Override
    public final void onRefresh() {
        eventBus.post(100, true);
        String id = Preferences.getProfileId();
        String sign = AppUtils.hash(id + "YOUR_SIGN_SALT");
        // On success only located friends reach the view; completion hides loading, and an error
        // clears the friends on the view and hides loading.
        api.getFriends(id, sign)
                .subscribe(this::onFriendsLoaded, this::onFriendsError, this::hideFriendsLoading);
    }

    /**
     * Keeps a profile only when latitude and longitude are both nonzero: a friend at (0, 37.6) is
     * dropped, and so is one at (55.7, 0).
     */
    private void onFriendsLoaded(List<UserProfile> profiles) throws Exception {
        List<UserProfile> located = new ArrayList<>();
        for (UserProfile profile : profiles) {
            if (profile.getPosition().latitude != 0 && profile.getPosition().longitude != 0) {
                located.add(profile);
            }
        }
        // Replaced rather than merged, so visibleFriends matches the list last passed to
        // showUsers.
        visibleFriends.clear();
        visibleFriends.addAll(located);
        view.showUsers(located);
    }

    private void onFriendsError(Throwable throwable) throws Exception {
        throwable.getLocalizedMessage();
        this.view.clearFriends();
        this.eventBus.post(100, false);
    }

    private void hideFriendsLoading() throws Exception {
        eventBus.post(100, false);
    }

    /**
     * The new places replace the previous marker list in full before the view draws it.
     */
    private void setMarkers(List<Event> events) throws Exception {
        markers.clear();
        markers.addAll(events);
        view.showEvents(markers);
    }

    private void onAlertError(Throwable throwable) throws Exception {
        this.eventBus.post(100, false);
    }

    private void onLocationUpdate(Object object) throws Exception {
        Location location = (Location) object;
        view.showLocation(location);
    }

    private void onRefreshRequested(Object object) throws Exception {
        view.checkLocationAccess();
    }

    /**
     * The payload must be an Integer. The value 0 and any value other than 1 show the friends bar
     * and reload friends; 1 hides the bar and loads the user's places as markers.
     */
    private void onFilterSelected(Object event) throws Exception {
        int selectedFilter = (int) event;
        switch (selectedFilter) {
            case 0:
            default:
                view.setFriendsBarVisible(true);
                onRefresh();
                break;
            case 1:
                view.setFriendsBarVisible(false);
                eventBus.post(100, true);
                String id = Preferences.getProfileId();
                String sign = AppUtils.hash(id + "YOUR_SIGN_SALT");
                api.getMyPlaces(id, sign).subscribe(this::setMarkers, this::onPlacesError, this::hidePlacesLoading);
                break;
        }
    }

    private void onPlacesError(Throwable throwable) throws Exception {
        throwable.getLocalizedMessage();
        this.view.clearPlaces();
        this.eventBus.post(100, false);
    }

    private void hidePlacesLoading() throws Exception {
        eventBus.post(100, false);
    }

    /**
     * This and the other open or select methods only post an event code with their argument;
     * nothing here waits for a reply.
     */
    @Override
    public final void onLocationSelected(LatLng coords) {
        eventBus.post(219, coords);
    }

    @Override
    public final void openInviteFriend() {
        eventBus.post(209, null);
    }

    @Override
    public final void openSearch() {
        eventBus.post(207, null);
    }

    @Override
    public final void onUserSelected(UserProfile user) {

        eventBus.post(100, true);
        String id = Preferences.getProfileId();
        String dst = user.id;
        String sign = AppUtils.hash(dst + "YOUR_SIGN_SALT");

        // Has no completion callback, so after a successful push the loading flag stays set until
        // onPushTimeout or onPushFriendsLoaded clears it; a failed response or an error clears it
        // here.
        api.getLocationByPush(dst, id, sign).subscribe(this::onRequestCompleted, this::onRequestError);
    }


    private void onRequestCompleted(BaseResponse response) throws Exception {
        if (response.success) {
            this.view.showPushSent();
        } else {
            this.eventBus.post(100, false);
        }
    }

    private void onRequestError(Throwable throwable) throws Exception {
        this.eventBus.post(100, false);
    }

    /**
     * Reloads friends, then hands the event payload, a MessageRecord, to onPushFriendsLoaded so it
     * can find the friend who pushed a location.
     */
    private void onLocationPushed(Object event) throws Exception {
        eventBus.post(100, true);
        String id = Preferences.getProfileId();
        String sign = AppUtils.hash(id + "YOUR_SIGN_SALT");
        api.getFriends(id, sign).subscribe(
                response -> onPushFriendsLoaded(event, response), this::onFriendsError);

    }

    /**
     * Uses the same filter as onFriendsLoaded, then shows the first located friend whose id equals
     * the record's id. A friend with a zero coordinate is not found even if the response contains
     * them. Loading is cleared here because this subscription has no completion callback.
     */
    private void onPushFriendsLoaded(Object event, List<UserProfile> profiles) throws Exception {
        List<UserProfile> located = new ArrayList<>();
        for (UserProfile profile : profiles) {
            if (profile.getPosition().latitude != 0 && profile.getPosition().longitude != 0) {
                located.add(profile);
            }
        }
        visibleFriends.clear();
        visibleFriends.addAll(located);
        view.showUsers(located);
        MessageRecord update = (MessageRecord) event;
        for (UserProfile profile : visibleFriends) {
            if (profile.id.equals(update.id)) {
                view.showPushedUser(profile);
                break;
            }
        }

        eventBus.post(100, false);

    }

    /**
     * Clears the loading flag that onUserSelected left set while waiting for the pushed location.
     */
    @Override
    public final void onPushTimeout() {
        this.eventBus.post(100, false);
    }

    private void onAlertLoaded(MessageItem alert) throws Exception {
        this.view.showAlert(alert);
    }

    private void onAlertComplete() throws Exception {
        eventBus.post(100, false);
    }

    @Override
    public final void openSubscription(int tab) {
        this.eventBus.post(216, tab);
    }


    @Override
    public final void openLink(String url) {
        this.eventBus.post(223, url);
    }
}
