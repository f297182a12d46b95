/*
 * Inflates the second intro page and reports a press of its continue button to one
 * SecondFeatureListener, which the pager adapter turns into a move to the third page.
 */
package find.my.friends.ui.intro.feature;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import find.my.friends.R;

public final class SecondFeatureLayout extends ConstraintLayout {


    public interface SecondFeatureListener {
        void onContinue();
    }


    private Button continueButton;

    private SecondFeatureListener continueListener = null;


    public SecondFeatureLayout(Context context) {
        super(context);

        inflate(getContext(), R.layout.layout_intro_second_feature, this);

        continueButton = findViewById(R.id.layout_intro_second_feature_continue_button);
        continueButton.setOnClickListener(this::onContinueButtonClick);
    }

    /**
     * Overload for this page's own listener type; it must be set before the button is pressed,
     * since the click handler calls it directly.
     */
    public void setOnClickListener(SecondFeatureListener listener){
        continueListener = listener;
    }

    private void onContinueButtonClick(View view){
        continueListener.onContinue();
    }
}
