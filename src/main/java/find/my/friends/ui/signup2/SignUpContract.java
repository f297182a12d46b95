/*
 * Pairs a sign-up presenter, which uploads an avatar image and registers a name and password, with
 * a view that shows the avatar or errors, or moves on to the main screen.
 */
package find.my.friends.ui.signup2;

import find.my.friends.ui.ActionListener;
import find.my.friends.ui.ValueCallback;

public interface SignUpContract {
    interface Presenter extends ActionListener {
        void uploadImage(String path);

        void register(String username, String password);
    }

    interface View extends ValueCallback<Presenter> {
        void showUploadError(String message);

        void navigateToMain();

        void showError(String message);

        void showAvatar(String url);
    }
}
