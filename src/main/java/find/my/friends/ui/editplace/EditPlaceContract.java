/*
 * Defines the two sides of the place-editing screen. The view reports map readiness, image picks,
 * visibility taps and save requests to the presenter. The presenter pushes back the loaded place,
 * the friend list, uploaded image URLs and messages.
 */
package find.my.friends.ui.editplace;

import com.google.android.gms.maps.model.LatLng;

import find.my.friends.data.UserProfile;
import find.my.friends.events.Event;
import find.my.friends.ui.ActionListener;
import find.my.friends.ui.ValueCallback;

import java.util.List;

public interface EditPlaceContract {

    interface Presenter extends ActionListener {

        void savePlace(String name, String description, int radius, LatLng latLng);

        void followPlaces(List<String> checkedUserIds);

        void unfollowPlaces(List<String> uncheckedUserIds);

        void loadPlace();

        void bindSaveEvent();

        void onImagePicked(String path);

        void loadUsers();

        void toggleVisibility();
    }

    interface View extends ValueCallback<Presenter> {

        void showPlace(Event event);

        void showUsers(List<UserProfile> profiles, Event event);

        void showError(String localizedMessage);

        /**
         * The presenter calls this after a successful update, and the view answers with
         * followPlaces and then unfollowPlaces.
         */
        void submitUsers();

        void showMessage(String error);

        void savePlace();

        void setVisibility(boolean visible);

        void showNotice(String localizedMessage);

        void showPlaceImage(String url);
    }

}
