package find.my.friends.ui.intro;

import find.my.friends.ui.ActionListener;
import find.my.friends.ui.ValueCallback;

/**
 * The view only receives its presenter. The presenter goes back or on to the sign-type screen.
 */
public interface IntroContract {

    interface IntroView extends ValueCallback<IntroPresenter> {

    }

    interface IntroPresenter extends ActionListener {
        void goBack();

        void openSignType();
    }
}
