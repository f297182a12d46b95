/*
 * Loads, edits and saves one place for the edit screen and calls the server through ApiRepository.
 * The place arrives as a bus event after loadPlace and is stored in place. savePlace copies the
 * form values into it and sends an update; on success the view's submitUsers calls followPlaces
 * and unfollowPlaces. Requests are signed with a hash of an id plus a fixed suffix. Bus code 100
 * is posted with true when an operation starts and with false on the paths that end it.
 */
package find.my.friends.ui.editplace;

import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.google.android.gms.maps.model.LatLng;

import find.my.friends.bus.RxBus;
import find.my.friends.data.BaseResponse;
import find.my.friends.data.Preferences;
import find.my.friends.data.UserProfile;
import find.my.friends.events.Event;
import find.my.friends.utility_api.ApiRepository;
import find.my.friends.utility_api.RxTransformers;
import find.my.friends.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class PlacePresenter implements EditPlaceContract.Presenter {

    private EditPlaceContract.View view;
    private ApiRepository service;
    private Event place;
    private LatLng latLng;
    private String imageUrl;

    /**
     * Subscriptions start later, in loadPlace and bindSaveEvent.
     */
    public PlacePresenter(EditPlaceContract.View view) {
        this.view = view;
        eventBus = RxBus.getInstance();
        service = ApiRepository.getInstance();
    }

    private RxBus eventBus;

    @Override
    public void onShown() {
        view.setPresenter(this);
    }

    @Override
    public void onHidden() {
        // Called from the fragment's onStop, so bindSaveEvent in onStart has to subscribe again.
        eventBus.unregister(this);
    }

    @Override
    public void loadPlace() {
        // Each delivery of code 221 replaces place and shows it again.
        eventBus.subscribe(221, this, this::onPlaceLoaded);
    }

    private void onPlaceLoaded(Object event) throws Exception {
        place = ((Event) event);
        view.showPlace(place);
    }

    @Override
    public void savePlace(String name, String description, int radius, LatLng latLng) {
        eventBus.post(100, true);

        // place is non-null here because the view saves only once a marker exists, and a marker is
        // created only by showPlace.
        String hashString = AppUtils.hash(place.id + "API_SALT_PLACEHOLDER");

        this.latLng = latLng;
        // The existing picture is kept unless an upload succeeded since the place was loaded.
        place.picUrl = imageUrl != null ? imageUrl : place.picUrl;
        place.name = name;
        place.description = description;
        // Latitude goes into x and longitude into y as strings; for example, (52.5, 13.4) gives x
        // "52.5" and y "13.4".
        place.x = String.valueOf(this.latLng.latitude);
        place.y = String.valueOf(this.latLng.longitude);
        place.distance = String.valueOf(radius);
        place.sign = hashString;

        service.apiService.updatePlace(place)
                .compose(RxTransformers.getObservableTransformer())
                .subscribe(this::onPlaceUpdated, this::onUpdateError);
    }

    private void onPlaceUpdated(BaseResponse baseResponse) throws Exception {
        // On success, code 100 with false is posted later by followPlaces and unfollowPlaces, not
        // here.
        if (baseResponse.success) {
            view.submitUsers();
        } else {
            view.showMessage(baseResponse.error);
            eventBus.post(100, false);
        }
    }

    private void onUpdateError(Throwable e) throws Exception {
        view.showMessage(e.getLocalizedMessage());
        eventBus.post(100, false);
    }

    @Override
    public void followPlaces(List<String> checkedUserIds) {
        String hashString;
        // One request is sent per user and its result is only logged, so a failure for one user
        // does not stop the others.
        for (String userId : checkedUserIds) {
            hashString = AppUtils.hash(userId + "API_SALT_PLACEHOLDER");

            service.followPlace(userId, hashString, place.id)
                    .subscribe(response -> logFollow(userId, response), PlacePresenter::logFollowError);
        }
        // Posted as soon as the requests are issued, without waiting for their responses.
        eventBus.post(100, false);
    }

    private static void logFollow(String userId, BaseResponse response) throws Exception {
        Log.d("FOLLOW98", response.success + " - by id" + userId);
    }

    private static void logFollowError(Throwable e) throws Exception {
        Log.d("FOLLOW98", e.getLocalizedMessage());
    }

    @Override
    public void unfollowPlaces(List<String> uncheckedUserIds) {
        String hashString;
        for (String userId : uncheckedUserIds) {
            hashString = AppUtils.hash(userId + "API_SALT_PLACEHOLDER");

            service.apiService.unfollowPlace(userId, hashString, place.id)
                    .compose(RxTransformers.getObservableTransformer())
                    .subscribe(response -> logUnfollow(userId, response), PlacePresenter::logUnfollowError);
        }
        eventBus.post(100, false);

        // Posted after both lists have been sent, with a null payload.
        eventBus.post(199, null);
    }

    private static void logUnfollow(String userId, BaseResponse response) throws Exception {
        Log.d("UNFOLLOW98", response.success + " - by id" + userId);
    }

    private static void logUnfollowError(Throwable e) throws Exception {
        Log.d("UNFOLLOW98", e.getLocalizedMessage());
    }

    @Override
    public void onImagePicked(String path) {
        eventBus.post(100, true);

        File file = new File(path);

        // A missing file ends the operation early and still posts the closing event.
        if (!file.exists()) {
            eventBus.post(100, false);
            return;
        }

        service.uploadFile(file)
                .subscribe(this::onImageUploaded, this::printError);
    }

    /**
     * Drops the first nine characters of the response and treats the rest as the file URL; a
     * response shorter than nine characters makes substring throw. A valid web URL is kept for the
     * next save and shown, and any other text is shown as the error.
     */
    private void onImageUploaded(String response) throws Exception {
        // check file url
        String fileUrl = response.substring(9, response.length());

        if (!TextUtils.isEmpty(fileUrl)) {
            boolean isUrl = Patterns.WEB_URL.matcher(fileUrl).matches();

            if (isUrl) {
                imageUrl = fileUrl;

                view.showPlaceImage(fileUrl);
                eventBus.post(100, false);
            } else {
                view.showError(fileUrl);
                eventBus.post(100, false);
            }

        } else {
            view.showError("Unknown error");
            eventBus.post(100, false);
        }
    }

    private void printError(Throwable throwable) throws Exception {
        throwable.printStackTrace();
        view.showError(throwable.getLocalizedMessage());
        eventBus.post(100, false);
    }

    @Override
    public void loadUsers() {
        eventBus.post(100, true);

        String profileId = Preferences.getProfileId();
        String hashString = AppUtils.hash(profileId + "API_SALT_PLACEHOLDER");

        service.getFriends(profileId, hashString)
                .subscribe(this::onUsersLoaded, this::onUsersError, this::onUsersComplete);
    }

    private void onUsersLoaded(List<UserProfile> userProfileList) throws Exception {
        List<UserProfile> profiles = new ArrayList<>();

        for (UserProfile userProfile : userProfileList) {
            // Profiles with id "10" are left out; the others keep the server's order.
            if (!userProfile.id.equals("10")) {
                profiles.add(userProfile);
            }
        }
        // place is passed along so the view can check its current followers.
        view.showUsers(profiles, place);
    }

    private void onUsersError(Throwable throwable) throws Exception {
        view.showNotice(throwable.getLocalizedMessage());
        eventBus.post(100, false);
    }

    /**
     * Completion, not onUsersLoaded, posts the closing event on success.
     */
    private void onUsersComplete() throws Exception {
        eventBus.post(100, false);
    }

    @Override
    public void bindSaveEvent() {
        // view.savePlace reads the form, validates it and calls savePlace back here.
        eventBus.subscribe(410, this, this::onSaveEvent);
    }

    private void onSaveEvent(Object o) throws Exception {
        view.savePlace();
    }

    @Override
    public void toggleVisibility() {
        // "1" becomes "0" and any other value becomes "1".
        place.publicFlag = place.publicFlag.equals("1") ? "0" : "1";
        view.setVisibility(place.publicFlag.equals("1"));
    }
}
