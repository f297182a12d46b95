/*
 * Lays out the pro offer with user terms, privacy and details links, a period choice and a buy
 * button, and forwards each tap to one SubscriptionProListener. The constructor inflates the
 * layout into this view and wires each control. The listener must be set before any tap, since
 * every handler calls it directly.
 */
package find.my.friends.ui.getting_subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import find.my.friends.R;

import info.hoang8f.android.segmented.SegmentedGroup;

public class SubscriptionProView extends ConstraintLayout {


    public interface SubscriptionProListener {
        void onTermsSelected();

        void onPrivacySelected();

        void onDetailsSelected();

        void onBuySelected(int periodIndex);
    }


    private TextView termsLabel = null;

    private TextView privacyLabel = null;

    private TextView detailsLabel = null;

    private SegmentedGroup periodGroup = null;

    private TextView buyButton = null;

    private SubscriptionProListener listener = null;


    public SubscriptionProView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(getContext(), R.layout.layout_subscription_pro, this);

        termsLabel = findViewById(R.id.layout_subscription_pro_user_terms_label);
        termsLabel.setOnClickListener(this::onTermsClick);

        privacyLabel = findViewById(R.id.layout_subscription_pro_privacy_police_label);
        privacyLabel.setOnClickListener(this::onPrivacyClick);

        detailsLabel = findViewById(R.id.layout_subscription_pro_details_label);
        detailsLabel.setOnClickListener(this::onDetailsClick);

        periodGroup = findViewById(R.id.layout_subscription_pro_period_types_buttons);

        buyButton = findViewById(R.id.layout_subscription_pro_buy_button);
        buyButton.setOnClickListener(this::onBuyClick);
    }

    /**
     * Overload taking this view's own listener type; the standard View click listener is left
     * untouched.
     */
    public void setOnClickListener(SubscriptionProListener listener){
        this.listener = listener;
    }

    private void onTermsClick(View view){
        listener.onTermsSelected();
    }

    private void onPrivacyClick(View view){
        listener.onPrivacySelected();
    }

    private void onDetailsClick(View view){
        listener.onDetailsSelected();
    }

    private void onBuyClick(View view){
        // The month button gives period 0; any other checked id, including no selection, gives 1.
        listener.onBuySelected(
          (periodGroup.getCheckedRadioButtonId() == R.id.layout_subscription_pro_period_month_button)
            ? 0
            : 1
        );
    }
}
