package find.my.friends.ui.profile;

import android.content.Context;

import find.my.friends.data.UserProfile;
import find.my.friends.ui.ActionListener;
import find.my.friends.ui.ValueCallback;

/**
 * Connects the own-profile screen to its presenter. The view shows the loaded profile; each row of
 * the screen forwards to one presenter method.
 */
public interface ProfileInfoContract {
    interface ProfileInfoView extends ValueCallback<ProfileInfoPresenter> {
        void showProfile(UserProfile profile);
    }

    interface ProfileInfoPresenter extends ActionListener {
        void openEditProfile();
        void openSubscriptions();
        void openEvents();
        void openHistory();
        void openMapVisibilitySettings();
        void sendIssueReport(Context context);
        void logout();
    }
}
