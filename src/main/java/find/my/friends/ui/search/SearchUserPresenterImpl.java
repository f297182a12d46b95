/*
 * Runs a user search against the API and decides what the search screen shows next. searchUser
 * posts event 100 with true, builds a signed AddContactRequest holding only the non-empty criteria
 * and sends it through a list transformer. Results go to onSearchResults, errors to the view's
 * showError, and event 100 is posted with false on completion or error. An empty result for a
 * phone or email search asks the view to offer an invitation, while any other outcome posts the
 * results as event 208.
 */
package find.my.friends.ui.search;

import find.my.friends.bus.RxBus;
import find.my.friends.data.AddContactRequest;
import find.my.friends.data.Preferences;
import find.my.friends.utils.AppUtils;
import find.my.friends.utility_api.ApiRepository;
import find.my.friends.utility_api.RxTransformers;

import java.util.List;

public final  class SearchUserPresenterImpl implements SearchUserContract.SearchUserPresenter {

    private SearchUserContract.SearchUserView view;

    private RxBus eventBus;
    private ApiRepository api;

    public SearchUserPresenterImpl(SearchUserContract.SearchUserView view) {
        this.view = view;

        eventBus = RxBus.getInstance();
        api = ApiRepository.getInstance();
    }

    @Override
    public void onShown() {
        // Hands itself back to the view, which already holds it from onCreateView.
        view.setPresenter(this);
    }

    @Override
    public void onHidden() {
        eventBus.unregister(this);
    }

    @Override
    public void searchUser(String phone, String email, String name) {
        eventBus.post(100, true);
        String userId = Preferences.getProfileId();
        String sign = AppUtils.hash(userId + "YOUR_SIGNATURE_SALT");
        AddContactRequest request = new AddContactRequest(userId, sign);
        // Empty strings leave the request fields unset, so only the chosen criterion is sent; a
        // null argument would throw at isEmpty.
        if (!name.isEmpty()) {
            request.name = name;
        }
        if (!phone.isEmpty()) {
            request.phoneNumber = phone;
        }
        if (!email.isEmpty()) {
            request.email = email;
        }
        api.apiService.searchUser(request)
                .compose(RxTransformers.getListTransformer())
                .subscribe(results -> onSearchResults(phone, email, results),
                        this::onSearchError, this::onSearchComplete);
    }

    private void onSearchResults(String phone, String email, List<?> results) throws Exception {
        // Phone is checked before email; a name search with no match still posts the empty list as
        // 208.
        if (results.isEmpty()) {
            if (!phone.isEmpty()) {
                view.showPhoneInviteDialog(phone);
            } else if (!email.isEmpty()) {
                view.showEmailInviteDialog(email);
            } else {
                eventBus.post(208, results);
            }
        } else {
            eventBus.post(208, results);
        }
    }

    /**
     * RxJava calls either onError or onComplete, never both, so this path posts 100 with false
     * itself.
     */
    private void onSearchError(Throwable throwable) throws Exception {
        view.showError(throwable.getLocalizedMessage());
        eventBus.post(100, false);
    }

    private void onSearchComplete() throws Exception {
        eventBus.post(100, false);
    }
}
