/*
 * Pairs the search screen with its presenter: the presenter searches users by phone, email or
 * name, and the view shows an invite dialog for phone or email or an error text. The view receives
 * its presenter through ValueCallback.
 */
package find.my.friends.ui.search;

import find.my.friends.ui.ActionListener;
import find.my.friends.ui.ValueCallback;

public interface SearchUserContract {
    interface SearchUserPresenter extends ActionListener {
        void searchUser(String phone, String email, String name);
    }

    interface SearchUserView extends ValueCallback<SearchUserPresenter> {
        void showPhoneInviteDialog(String phone);
        void showEmailInviteDialog(String email);
        void showError(String error);
    }
}
