package find.my.friends.ui.profile2;

import find.my.friends.data.MessageItem;
import find.my.friends.data.UserProfile;
import find.my.friends.ui.ActionListener;
import find.my.friends.ui.ValueCallback;

import java.util.List;

public interface ProfileContract {

    interface Presenter extends ActionListener {
        void loadProfile();

        void share();

        void openProfile();

        void toggleBlock();

        void toggleFavorite();

        void reportProfile();

        void removeFriend();

        void loadHistory();

        void checkSubscriptionHistory();

        void setTab(int idx);

        void openChat();

        void openLocation();

        void setLiveUpdating(boolean shouldUpdate);

        void sendMessage(String message);

        void onPrimaryAction();

        boolean isLiveUpdating();
    }

    interface View extends ValueCallback<Presenter> {
        void showProfile(UserProfile userProfile);

        void showHistory(List<UserProfile> historyItems);

        void setLiveState(boolean active);

        void openChat(UserProfile userProfile);

        void showMessage(String message);

        void setLoading(boolean expanded);

        void showLiveProfile(UserProfile userProfile);

        void showLiveUpdated();

        void showFavoriteAdded(String name);

        void showFavoriteRemoved(String name);

        void showRetryPrompt();

        void showLoadError(String message);

        void showEmptyHistory();

        void showError(String message);

        void showLocation(double latitude, double longitude);

        void showLocationInfo(MessageItem locationInfo);

        void showFriendRemoved();

        void showFriendAdded();

        void showNotFriend();

        void showUpdateStopped();

        void showNoLocation();

        void showPrimaryContact();

        void showSecondaryContact();

        void showLiveUpdatingStarted();

        void showLiveUpdatingStopped();

    }
}
