/*
 * Shows the signed-in user's profile screen and turns taps on its rows into presenter calls or
 * links opened in other apps. onCreateView inflates the layout, binds each row to a click handler
 * and creates a ProfileInfoPresenterImpl. onStart and onStop then tell the presenter whether the
 * screen is shown or hidden, and the presenter answers through showProfile once the profile
 * arrives. Editing, events, history, visibility settings, subscriptions, support mail and logout
 * go through the presenter. The subscription management page and the FAQ open through ACTION_VIEW
 * intents, and logout first asks for confirmation in a dialog.
 */
package find.my.friends.ui.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import find.my.friends.R;
import find.my.friends.data.UserProfile;
import find.my.friends.ui.ScreenFragment;

public class ProfileInfoFragment extends ScreenFragment implements ProfileInfoContract.ProfileInfoView {
    /**
     * Returned by getScreenTag so ScreenFragment code can tell this screen apart from others.
     */
    public static final String TAG = "find.my.friends.ui.o.b";

    private View rootView;

    private CircleImageView userImageView;
    private TextView subscriptionTypeView;
    private TextView userNameView;

    private ConstraintLayout editLayout;
    private ConstraintLayout gettingSubscriptionLayout;
    private ConstraintLayout manageSubscriptionLayout;
    private ConstraintLayout userEventsLayout;
    private ConstraintLayout userHistoryLayout;
    private ConstraintLayout mapVisibleSettingsLayout;
    private ConstraintLayout supportLayout;
    private ConstraintLayout faqLayout;
    private ConstraintLayout logoutLayout;

    /**
     * Assigned in onCreateView and again when the presenter's onShown calls setPresenter; every
     * click handler and lifecycle callback uses it, so they all rely on onCreateView having run
     * first.
     */
    private ProfileInfoContract.ProfileInfoPresenter presenter;

    @Override
    public void setPresenter(ProfileInfoContract.ProfileInfoPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public String getScreenTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_profile_info, container, false);

        userImageView = rootView.findViewById(R.id.fragment_profile_info_user_image_view);
        userNameView = rootView.findViewById(R.id.fragment_profile_info_user_name_text_view);

        editLayout = rootView.findViewById(R.id.fragment_profile_info_edit_layout);
        editLayout.setOnClickListener(this::onEditClicked);

        subscriptionTypeView = rootView.findViewById(R.id.fragment_profile_info_subscription_type_text_view);
        gettingSubscriptionLayout = rootView.findViewById(R.id.fragment_profile_info_getting_subscription_layout);
        gettingSubscriptionLayout.setOnClickListener(this::onGettingSubscriptionClicked);
        manageSubscriptionLayout = rootView.findViewById(R.id.fragment_profile_info_manage_subscription_layout);
        manageSubscriptionLayout.setOnClickListener(this::onManageSubscriptionClicked);

        userEventsLayout = rootView.findViewById(R.id.fragment_profile_info_user_events_layout);
        userEventsLayout.setOnClickListener(this::onUserEventsClicked);

        userHistoryLayout = rootView.findViewById(R.id.fragment_profile_info_user_history_layout);
        userHistoryLayout.setOnClickListener(this::onUserHistoryClicked);

        mapVisibleSettingsLayout = rootView.findViewById(R.id.fragment_profile_info_map_visible_settings_layout);
        mapVisibleSettingsLayout.setOnClickListener(this::onMapVisibleSettingsClicked);

        supportLayout = rootView.findViewById(R.id.fragment_profile_info_support_layout);
        supportLayout.setOnClickListener(this::onSupportClicked);

        faqLayout = rootView.findViewById(R.id.fragment_profile_info_faq_layout);
        faqLayout.setOnClickListener(this::onFaqClicked);

        logoutLayout = rootView.findViewById(R.id.fragment_profile_info_logout_layout);
        logoutLayout.setOnClickListener(this::onLogoutClicked);

        // Must exist before onStart, which calls presenter.onShown straight away.
        presenter = new ProfileInfoPresenterImpl(this);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts a profile request each time the screen becomes visible, so coming back to it
        // reloads the data.
        presenter.onShown();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Lets the presenter leave the event bus whenever the screen is no longer visible.
        presenter.onHidden();
    }

    private void onEditClicked(View v) {
        presenter.openEditProfile();
    }

    private void onGettingSubscriptionClicked(View v) {
        presenter.openSubscriptions();
    }

    /**
     * Opens the store's subscription page directly instead of going through the presenter;
     * startActivity throws ActivityNotFoundException if no installed app can handle the view
     * intent.
     */
    private void onManageSubscriptionClicked(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/account/subscriptions"));
        startActivity(intent);
    }

    private void onUserEventsClicked(View v) {
        presenter.openEvents();
    }

    private void onUserHistoryClicked(View v) {
        presenter.openHistory();
    }

    private void onMapVisibleSettingsClicked(View v) {
        presenter.openMapVisibilitySettings();
    }

    private void onSupportClicked(View v) {
        // requireContext throws if the fragment is detached; the presenter needs a context to read
        // strings and start the mail app.
        presenter.sendIssueReport(requireContext());
    }

    private void onFaqClicked(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getString(R.string.fragment_profile_info_faq_link)));
        startActivity(intent);
    }

    /**
     * Only the positive button reaches presenter.logout; the negative button's handler does
     * nothing and the dialog simply closes.
     */
    private void onLogoutClicked(View v) {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.fragment_profile_info_logout)
                .setMessage(R.string.fragment_profile_info_logout_confirmation)
                .setPositiveButton(R.string.yes, this::onLogoutConfirmed)
                .setNegativeButton(R.string.no, ProfileInfoFragment::onLogoutCancelled)
                .create().show();
    }

    private void onLogoutConfirmed(DialogInterface dialogInterface, int i) {
        presenter.logout();
    }

    private static void onLogoutCancelled(DialogInterface dialogInterface, int i) {

    }

    /**
     * Called by the presenter after getUserInfo succeeds; fills the picture, the name and the
     * subscription label, and picks which subscription row to show.
     */
    @Override
    public void showProfile(UserProfile profile) {
        // Glide ties the request to this fragment's lifecycle and shows the stub drawable while
        // picUrl loads.
        Glide.with(this).asBitmap().apply(new RequestOptions().placeholder(R.drawable.ic_place_image_stub)).load(profile.picUrl).into(userImageView);
        userNameView.setText(profile.getName());

        int premiumLevel = profile.getPremiumLevel();
        // The premium level indexes the subscription_type array directly, so level 3 shows the
        // fourth entry of that array.
        String[] subTypes = getResources().getStringArray(R.array.subscription_type);
        subscriptionTypeView.setText(subTypes[premiumLevel]);
        // Chooses the label style per level: level 3 gets gray500 text on a cyan border, level 5
        // white text on a green border, levels 0 to 2 and 4 white text on a gray border; any other
        // level hides the label.
        switch (premiumLevel) {
            case 0:
                subscriptionTypeView.setTextColor(getResources().getColor(R.color.white));
                subscriptionTypeView.setBackgroundResource(R.drawable.rounded_gray_border_1dp_background);
                break;
            case 1:
                subscriptionTypeView.setTextColor(getResources().getColor(R.color.white));
                subscriptionTypeView.setBackgroundResource(R.drawable.rounded_gray_border_1dp_background);
                break;
            case 2:
                subscriptionTypeView.setTextColor(getResources().getColor(R.color.white));
                subscriptionTypeView.setBackgroundResource(R.drawable.rounded_gray_border_1dp_background);
                break;
            case 3:
                subscriptionTypeView.setTextColor(getResources().getColor(R.color.gray500));
                subscriptionTypeView.setBackgroundResource(R.drawable.rounded_cyan_border_1dp_background);
                break;
            case 4:
                subscriptionTypeView.setTextColor(getResources().getColor(R.color.white));
                subscriptionTypeView.setBackgroundResource(R.drawable.rounded_gray_border_1dp_background);
                break;
            case 5:
                subscriptionTypeView.setTextColor(getResources().getColor(R.color.white));
                subscriptionTypeView.setBackgroundResource(R.drawable.rounded_green_border_1dp_background);
                break;
            default:
                subscriptionTypeView.setVisibility(View.GONE);
                break;
        }

        // Level 0 shows the row offering a subscription and any other level hides it; the
        // manage-subscription row stays hidden whatever the level.
        if (profile.getPremiumLevel() == 0) {
            gettingSubscriptionLayout.setVisibility(View.VISIBLE);
            manageSubscriptionLayout.setVisibility(View.GONE);
        } else {
            gettingSubscriptionLayout.setVisibility(View.GONE);
            manageSubscriptionLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public int getTitleId() {
        return R.string.fragment_profile_info_title;
    }
}
