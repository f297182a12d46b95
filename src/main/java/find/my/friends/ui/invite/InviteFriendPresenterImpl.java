/*
 * Loads the device contacts for the invite screen and reports the outcome to its view, keeping the
 * view's controls disabled while loading. It takes the event bus singleton and unregisters from it
 * when hidden, while onShown does nothing.
 */
package find.my.friends.ui.invite;

import find.my.friends.bus.RxBus;
import find.my.friends.data.Contact;
import find.my.friends.utility_api.ApiRepository;
import find.my.friends.utils.AppUtils;

import java.util.List;

public final class InviteFriendPresenterImpl implements InviteFriendContract.InviteFriendPresenter {

    private InviteFriendContract.InviteFriendView view;

    private RxBus eventBus;
    private ApiRepository utilityApi;

    public InviteFriendPresenterImpl(InviteFriendContract.InviteFriendView view) {
        this.view = view;
        this.eventBus = RxBus.getInstance();
        this.utilityApi = ApiRepository.getInstance();
    }

    @Override
    public void onShown() {

    }

    @Override
    public void onHidden() {
        eventBus.unregister(this);
    }

    @Override
    public void loadContacts() {
        // Disabled first and re-enabled in finally, so the controls return after success, after an
        // empty list and after an exception.
        this.view.setControlsEnabled(false);
        try {
            List<Contact> list = AppUtils.loadContacts();

            if (list.isEmpty())
                this.view.showEmptyContacts();
            else
                this.view.showContacts(list);
        } catch (Exception e) {
            this.view.showError(e.getLocalizedMessage());
        } finally {
            this.view.setControlsEnabled(true);
        }
    }
}
