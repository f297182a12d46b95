/*
 * Inflates the fourth intro page and reports a press of its allow button to one
 * FourthFeatureListener, which in the intro leads to the sign-type screen.
 */
package find.my.friends.ui.intro.feature;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import find.my.friends.R;

public final class FourthFeatureLayout extends ConstraintLayout {


    public interface FourthFeatureListener {
        void onAllow();
    }


    private Button allowButton;

    private FourthFeatureListener allowListener = null;


    public FourthFeatureLayout(Context context) {
        super(context);

        inflate(getContext(), R.layout.layout_intro_fourth_feature, this);

        allowButton = findViewById(R.id.layout_intro_fourth_feature_allow_button);
        allowButton.setOnClickListener(this::onAllowButtonClick);
    }

    /**
     * Overload for this page's own listener type; it must be set before the button is pressed,
     * since the click handler calls it directly.
     */
    public void setOnClickListener(FourthFeatureListener listener){
        allowListener = listener;
    }

    private void onAllowButtonClick(View view){
        allowListener.onAllow();
    }
}
