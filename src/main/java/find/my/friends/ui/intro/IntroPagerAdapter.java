/*
 * Serves the four intro pages from a list built once in the constructor, in order first to fourth.
 * Each page's button press becomes one IntroPagerListener call. The same page instances are added
 * to and removed from the pager as it asks, so an instance is reused rather than rebuilt.
 */
package find.my.friends.ui.intro;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;

import find.my.friends.ui.intro.feature.FirstFeatureLayout;
import find.my.friends.ui.intro.feature.FourthFeatureLayout;
import find.my.friends.ui.intro.feature.SecondFeatureLayout;
import find.my.friends.ui.intro.feature.ThirdFeatureLayout;

import java.util.ArrayList;
import java.util.List;

public final class IntroPagerAdapter extends PagerAdapter {


    public interface IntroPagerListener {

        void onFirstPageNext();

        void onSecondPageNext();

        void onLocationRequest();

        void onNotificationRequest();
    }


    private List<ConstraintLayout> pages = new ArrayList<>();

    /**
     * Package-visible and assigned by the fragment after construction; it must be set before any
     * page button is pressed, as each click handler calls it directly.
     */
    IntroPagerListener listener = null;

    public IntroPagerAdapter(Context context){

        final FirstFeatureLayout firstFeatureLayout = new FirstFeatureLayout(context);
        firstFeatureLayout.setOnClickListener(this::onFirstFeatureClick);

        final SecondFeatureLayout secondFeatureLayout = new SecondFeatureLayout(context);
        secondFeatureLayout.setOnClickListener(this::onSecondFeatureClick);

        final ThirdFeatureLayout thirdFeatureLayout = new ThirdFeatureLayout(context);
        thirdFeatureLayout.setOnClickListener(this::onThirdFeatureClick);

        final FourthFeatureLayout fourthFeatureLayout = new FourthFeatureLayout(context);
        fourthFeatureLayout.setOnClickListener(this::onFourthFeatureClick);

        pages.add(firstFeatureLayout);
        pages.add(secondFeatureLayout);
        pages.add(thirdFeatureLayout);
        pages.add(fourthFeatureLayout);
    }

    private void onFirstFeatureClick(){
        listener.onFirstPageNext();
    }

    private void onSecondFeatureClick(){
        listener.onSecondPageNext();
    }

    /**
     * The third page's press becomes a location request and the fourth's a notification request;
     * the first two only ask to advance.
     */
    private void onThirdFeatureClick(){
        listener.onLocationRequest();
    }

    private void onFourthFeatureClick(){
        listener.onNotificationRequest();
    }

    @Override
    public final void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the page from the pager but keeps it in the list, so instantiateItem can add the
        // same instance again.
        container.removeView((View) object);
    }

    @Override
    public final int getCount() {
        return pages.size();
    }

    @Override
    public final Object instantiateItem(@NonNull ViewGroup container, int position) {
        ConstraintLayout page = pages.get(position);
        container.addView(page);
        // The page itself is the key object, which is why isViewFromObject compares by identity.
        return page;
    }

    @Override
    public final boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }
}
