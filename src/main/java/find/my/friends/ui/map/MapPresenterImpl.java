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
        eventBus.subscribe(403, this, this::onLocationUpdate);
        eventBus.subscribeSticky(406, this, this::onMapReady);
        eventBus.subscribeSticky(407, this, this::onActionSelected);
        eventBus.subscribe(405, this, this::onComposeRequested);

        // event 100 toggles the loading indicator
        eventBus.post(100, true);
        String id = Preferences.getProfileId();
        String sign = AppUtils.hash(id + "YOUR_SIGN_SALT");
        api.getUserAlert(id, sign, "0")
                .subscribe(this::onUpdate, this::onError, this::onChatsComplete);
        view.showEmpty();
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
        api.getFriends(id, sign)
                .subscribe(this::onFriendsLoaded, this::onLoadError, this::hideLoadingChats);
    }

    private void onFriendsLoaded(List<UserProfile> profiles) throws Exception {
        List<UserProfile> temp = new ArrayList<>();
        for (UserProfile profile : profiles) {
            if (profile.getPosition().latitude != 0 && profile.getPosition().longitude != 0) {
                temp.add(profile);
            }
        }
        visibleFriends.clear();
        visibleFriends.addAll(temp);
        view.showUsers(temp);
    }

    private void onLoadError(Throwable throwable) throws Exception {
        throwable.getLocalizedMessage();
        this.view.showProgress();
        this.eventBus.post(100, false);
    }

    private void hideLoadingChats() throws Exception {
        eventBus.post(100, false);
    }

    private void setMarkers(List<Event> events) throws Exception {
        markers.clear();
        markers.addAll(events);
        view.showEvents(markers);
    }

    private void onError(Throwable throwable) throws Exception {
        this.eventBus.post(100, false);
    }

    private void onLocationUpdate(Object object) throws Exception {
        Location location = (Location) object;
        view.showLocation(location);
    }

    private void onMapReady(Object object) throws Exception {
        view.showEmpty();
    }

    private void onActionSelected(Object event) throws Exception {
        int selectedFilter = (int) event;
        switch (selectedFilter) {
            case 0:
            default:
                view.setLoading(true);
                onRefresh();
                break;
            case 1:
                view.setLoading(false);
                eventBus.post(100, true);
                String id = Preferences.getProfileId();
                String sign = AppUtils.hash(id + "YOUR_SIGN_SALT");
                api.getMyPlaces(id, sign).subscribe(this::setMarkers, this::onLocationError, this::hidePlacesLoading);
                break;
        }
    }

    private void onLocationError(Throwable throwable) throws Exception {
        throwable.getLocalizedMessage();
        this.view.showError();
        this.eventBus.post(100, false);
    }

    private void hidePlacesLoading() throws Exception {
        eventBus.post(100, false);
    }

    @Override
    public final void onLocationSelected(LatLng coords) {
        eventBus.post(219, coords);
    }

    @Override
    public final void onStart() {
        eventBus.post(209, null);
    }

    @Override
    public final void onStop() {
        eventBus.post(207, null);
    }

    @Override
    public final void onUserSelected(UserProfile user) {

        eventBus.post(100, true);
        String id = Preferences.getProfileId();
        String dst = user.id;
        String sign = AppUtils.hash(dst + "YOUR_SIGN_SALT");

        api.getLocationByPush(dst, id, sign).subscribe(this::onRequestCompleted, this::onRequestError);
    }


    private void onRequestCompleted(BaseResponse response) throws Exception {
        if (response.success) {
            this.view.hideProgress();
        } else {
            this.eventBus.post(100, false);
        }
    }

    private void onRequestError(Throwable throwable) throws Exception {
        this.eventBus.post(100, false);
    }

    private void onComposeRequested(Object event) throws Exception {
        eventBus.post(100, true);
        String id = Preferences.getProfileId();
        String sign = AppUtils.hash(id + "YOUR_SIGN_SALT");
        api.getFriends(id, sign).subscribe(
                response -> onChatsLoaded(event, response), this::onLoadError);

    }

    private void onChatsLoaded(Object o, List<UserProfile> profiles) throws Exception {
        List<UserProfile> temp = new ArrayList<>();
        for (UserProfile profile : profiles) {
            if (profile.getPosition().latitude != 0 && profile.getPosition().longitude != 0) {
                temp.add(profile);
            }
        }
        visibleFriends.clear();
        visibleFriends.addAll(temp);
        view.showUsers(temp);
        MessageRecord alert = (MessageRecord) o;
        for (UserProfile profile : visibleFriends) {
            if (profile.id.equals(alert.id)) {
                view.showUser(profile);
                break;
            }
        }

        eventBus.post(100, false);

    }

    @Override
    public final void onDestroy() {
        this.eventBus.post(100, false);
    }

    private void onUpdate(MessageItem conversationSummary) throws Exception {
        this.view.showPlace(conversationSummary);
    }

    private void onChatsComplete() throws Exception {
        eventBus.post(100, false);
    }

    @Override
    public final void onItemSelected(int position) {
        this.eventBus.post(216, position);
    }


    @Override
    public final void onQueryChanged(String query) {
        this.eventBus.post(223, query);
    }
}
