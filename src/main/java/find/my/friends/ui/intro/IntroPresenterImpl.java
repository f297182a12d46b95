/*
 * Posts bus events for the intro screen: 101 and 102 with false when shown and true when hidden,
 * 199 on back and 212 to open the sign-type screen. onShown also hands this presenter to the view,
 * and onHidden unregisters it from the bus.
 */
package find.my.friends.ui.intro;

import find.my.friends.bus.RxBus;
import find.my.friends.ui.intro.IntroContract.IntroPresenter;
import find.my.friends.ui.intro.IntroContract.IntroView;
import find.my.friends.utility_api.ApiRepository;

public final class IntroPresenterImpl implements IntroPresenter {

    private RxBus eventBus;
    private ApiRepository apiService;

    private IntroView view;

    public IntroPresenterImpl(IntroView view) {
        this.view = view;

        this.eventBus = RxBus.getInstance();
        this.apiService = ApiRepository.getInstance();
    }

    @Override
    public void onShown() {
        eventBus.post(101, false);

        eventBus.post(102, false);

        view.setPresenter(this);
    }

    @Override
    public void onHidden() {
        eventBus.post(101, true);

        eventBus.post(102, true);

        eventBus.unregister(this);
    }

    @Override
    public void goBack() {
        eventBus.post(199, null);
    }

    @Override
    public void openSignType(){
        eventBus.post(212, null);
    }
}
