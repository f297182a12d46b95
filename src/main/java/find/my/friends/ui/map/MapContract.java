/*
 * Declares both sides of the map screen. The view is driven to draw users, events, alerts, the
 * current location and push results, and to clear places or friends. The presenter receives
 * refresh, push timeout, navigation to invite, search, links or subscription tabs, and selection
 * of users or map points. Like the invite screen, the view type extends ValueCallback,
 * parameterised with its presenter.
 */
package find.my.friends.ui.map;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import find.my.friends.data.MessageItem;
import find.my.friends.data.UserProfile;
import find.my.friends.events.Event;
import find.my.friends.ui.ActionListener;
import find.my.friends.ui.ValueCallback;

import java.util.List;

/**
 * Map screen contract. The view shows users, events, places and locations, and the presenter
 * receives refresh, navigation and selection calls.
 */
public interface MapContract {

    interface MapView extends ValueCallback<MapPresenter> {


        void setFriendsBarVisible(boolean visible);

        void showEvents(List<Event> data);

        void showAlert(MessageItem data);

        void showLocation(Location value);

        void checkLocationAccess();

        void clearPlaces();

        void clearFriends();

        void showPushSent();

        void showPushedUser(UserProfile data);

        void showUsers(List<UserProfile> data);

    }

    interface MapPresenter extends ActionListener {

        void openInviteFriend();

        void openSearch();

        void onPushTimeout();

        void onRefresh();

        void openLink(String url);

        void openSubscription(int tab);

        void onUserSelected(UserProfile value);

        void onLocationSelected(LatLng value);

    }

}
