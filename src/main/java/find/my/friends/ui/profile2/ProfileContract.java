/*
 * Defines the profile screen as a presenter and view pair. The presenter takes user actions:
 * loading, block and friend toggles, history, map, route, links, location requests and live
 * updates. The view receives the results, confirmations and error states. The presenter hands
 * itself to the view through setPresenter, which comes from ValueCallback, when it is shown.
 */
package find.my.friends.ui.profile2;

import find.my.friends.data.MessageItem;
import find.my.friends.data.UserProfile;
import find.my.friends.ui.ActionListener;
import find.my.friends.ui.ValueCallback;

import java.util.List;

public interface ProfileContract {

    interface Presenter extends ActionListener {
        void loadProfile();

        void openMessages();

        void openPlaces();

        void toggleBlock();

        void toggleFriend();

        void addFriend();

        void removeFriend();

        void loadHistory();

        void checkSubscriptionHistory();

        /**
         * In ProfilePresenter the index is forwarded unchanged as bus event 216.
         */
        void setTab(int idx);

        void showOnMap();

        void openRoute();

        /**
         * Passing true starts a premium check before live updating can begin; false stops it at
         * once with no server call.
         */
        void setLiveUpdating(boolean shouldUpdate);

        void openLink(String url);

        void requestLocationUpdate();

        /**
         * Reports the flag that a successful live-updating start sets and that a stop or a failed
         * start clears.
         */
        boolean isLiveUpdating();
    }

    interface View extends ValueCallback<Presenter> {
        void showProfile(UserProfile userProfile);

        void showHistory(List<UserProfile> historyItems);

        void setLocationRequestSent(boolean requestSent);

        void showOnMap(UserProfile userProfile);

        void showMessage(String message);

        void setSheetExpanded(boolean expanded);

        void showLiveProfile(UserProfile userProfile);

        void showLiveUpdated();

        void confirmRemoveFriend(String name);

        void confirmAddFriend(String name);

        void showLocationUpdateFailed();

        void showLoadError(String message);

        void showEmptyHistory();

        void showError(String message);

        void openRoute(double latitude, double longitude);

        void showLocationInfo(MessageItem locationInfo);

        void showFriendRemoved();

        void showFriendAdded();

        void showNotFriend();

        void refreshLocation();

        void showNoLocation();

        void showPrimaryContact();

        void showSecondaryContact();

        void showLiveUpdatingStarted();

        void showLiveUpdatingStopped();

    }
}
