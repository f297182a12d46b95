/*
 * Runs the four-page intro, moving forward only when a page's button is pressed, since touches on
 * the pager are consumed. Pages one and two advance directly. Page three advances once coarse and
 * fine location are both granted; otherwise it requests them and advances from the permission
 * result. Page four asks the presenter to open the sign-type screen. The presenter is created and
 * shown in onCreateView, shown again on each start and hidden on each stop.
 */
package find.my.friends.ui.intro;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.jakewharton.rxbinding2.view.RxView;

import find.my.friends.App;
import find.my.friends.R;
import find.my.friends.ui.ScreenFragment;
import find.my.friends.ui.intro.IntroContract.IntroPresenter;
import find.my.friends.ui.intro.IntroContract.IntroView;
import find.my.friends.utils.AppUtils;

public class IntroFragment extends ScreenFragment implements IntroView {

    public static final String TAG = "find.my.friends.ui.g.c";

    private View rootView;
    private IntroPresenter presenter;
    private ImageView backImageView;

    @Override
    public final void setPresenter(IntroPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Read by the page callbacks only when they fire, so it is set by then even though the adapter
     * listener is created before the lookup below.
     */
    ViewPager viewPager;

    @Override
    public final String getScreenTag() {
        return TAG;
    }

    @Override
    public final int getTitleId() {
        return R.string.fragment_intro_title;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_intro, container, false);

        final IntroPagerAdapter pagerAdapter = new IntroPagerAdapter(App.getInstance());
        pagerAdapter.listener = new IntroPagerAdapter.IntroPagerListener() {
            @Override
            public void onFirstPageNext() {
                // Advances one page, from index 0 to 1 here; the same step takes index 1 to 2
                // below.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }

            @Override
            public void onSecondPageNext() {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }

            @Override
            public void onLocationRequest() {
                if (
                  ContextCompat.checkSelfPermission(
                    App.getInstance(),
                    android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    &&
                    ContextCompat.checkSelfPermission(
                    App.getInstance(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }else {
                    // Request code 1001 ties this request to the case handled in
                    // onRequestPermissionsResult.
                    requestPermissions(new String[]{
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                    android.Manifest.permission.ACCESS_FINE_LOCATION
                            }
                            , 1001);
                }
            }

            @Override
            public void onNotificationRequest() {
                // Runs onNotificationsRequested through AppUtils.runAction with this fragment,
                // ending in the presenter's openSignType.
                AppUtils.runAction(()->onNotificationsRequested(), IntroFragment.this);
            }
        };

        viewPager = rootView.findViewById(R.id.fragment_intro_view_pager);
        // With the touch listener returning true, swipes never change pages; only setCurrentItem
        // calls do.
        viewPager.setOnTouchListener((view, motionEvent) -> onPagerTouch(view, motionEvent));
        viewPager.setAdapter(pagerAdapter);

        backImageView = rootView.findViewById(R.id.fragment_intro_back_image_view);
        RxView.clicks(backImageView).subscribe(this::onBackClicked);

        // onShown calls back setPresenter, which stores this same presenter again.
        presenter = new IntroPresenterImpl(this);
        // IntroPresenterImpl.onShown subscribes to nothing on the bus, so calling it here and
        // again in onStart only repeats its posts of events 101 and 102.
        presenter.onShown();
        return rootView;
    }

    @Override
    public final void onStart() {
        super.onStart();
        presenter.onShown();
    }

    @Override
    public final void onStop() {
        super.onStop();
        presenter.onHidden();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 1001: {
                // Moves on as soon as any of the requested permissions is granted
                boolean granted = false;
                for (int r : grantResults) {
                    granted |= (r == PackageManager.PERMISSION_GRANTED);
                }

                // For example, grant results {GRANTED, DENIED} advance the pager, while an empty
                // array, as from a cancelled request, leaves it on the location page.
                if(granted){
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
                break;
            }
        }
    }

    /**
     * Back goes through goBack, which posts bus event 199.
     */
    private void onBackClicked(final Object view) throws Exception {
        presenter.goBack();
    }

    private void onNotificationsRequested() throws Exception{
        presenter.openSignType();
    }

    // Consumes every touch so the pages cannot be swiped
    private static boolean onPagerTouch(View view, MotionEvent event){
        return true;
    }
}
