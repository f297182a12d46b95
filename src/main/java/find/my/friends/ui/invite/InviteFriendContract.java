/*
 * Defines the invite screen's two roles: the presenter loads contacts on request, and the view
 * disables its controls, then shows the contacts, an empty notice or an error, and finally
 * re-enables them.
 */
package find.my.friends.ui.invite;

import find.my.friends.data.Contact;
import find.my.friends.ui.ActionListener;
import find.my.friends.ui.ValueCallback;

import java.util.List;

public interface InviteFriendContract {

    /* ---------------- View Functions ---------------- */
    interface InviteFriendView extends ValueCallback<InviteFriendPresenter> {

        void setControlsEnabled(boolean enabled);

        void showContacts(List<Contact> contacts);

        void showEmptyContacts();

        void showError(String message);

    }

    /* ---------------- Presenter Functions ---------------- */
    interface InviteFriendPresenter extends ActionListener {

        void loadContacts();

    }

}
