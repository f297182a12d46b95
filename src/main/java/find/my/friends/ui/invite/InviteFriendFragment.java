/*
 * Lets the user invite someone by phone number or by email, switching between the two input
 * layouts with a segmented control and validating the entry before handing it to InviteUtils. The
 * fragment creates its own presenter in onCreateView and passes start and stop on to it. Tapping
 * the contact button asks the presenter to load contacts, and the presenter answers through
 * setControlsEnabled, showContacts, showEmptyContacts or showError. A contact picked from the
 * dialog is invited by its first phone number.
 */
package find.my.friends.ui.invite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.hbb20.CountryCodePicker;
import com.jakewharton.rxbinding2.view.RxView;

import find.my.friends.App;
import find.my.friends.R;
import find.my.friends.data.Contact;
import find.my.friends.dialogs.SelectContactDialog;
import find.my.friends.ui.ScreenFragment;
import find.my.friends.utils.AppUtils;
import find.my.friends.utils.InviteUtils;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.List;

public class InviteFriendFragment extends ScreenFragment implements InviteFriendContract.InviteFriendView {

    /**
     * Returned by getScreenTag as this screen's identifier.
     */
    public static final String TAG = "find.my.friends.ui.h.b";

    private CountryCodePicker countryCodePicker;
    private EditText phoneNumberEditText;
    private EditText emailEditText;
    private Button sendInviteButton;
    private TextView selectContactButton;

    private View rootView;
    private ConstraintLayout phoneNumberLayout;
    private ConstraintLayout emailLayout;
    private SegmentedGroup buttonGroup;

    private InviteFriendContract.InviteFriendPresenter presenter;

    /**
     * A presenter set here before the view exists is replaced in onCreateView.
     */
    @Override
    public void setPresenter(InviteFriendContract.InviteFriendPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public String getScreenTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_invite_friend, container, false);
        buttonGroup = rootView.findViewById(R.id.fragment_invite_friend_button_group);
        buttonGroup.setOnCheckedChangeListener(this::onCheckedChanged);
        phoneNumberLayout = rootView.findViewById(R.id.fragment_invite_friend_phone_number_layout);
        countryCodePicker = rootView.findViewById(R.id.fragment_invite_friend_country_code_picker);
        phoneNumberEditText = rootView.findViewById(R.id.fragment_invite_friend_phone_number_edit_text);
        emailLayout = rootView.findViewById(R.id.fragment_invite_friend_email_layout);
        emailEditText = rootView.findViewById(R.id.fragment_invite_friend_email_edit_text);
        sendInviteButton = rootView.findViewById(R.id.fragment_invite_friend_send_invite_button);
        // The lambdas serve as RxJava consumers, which may throw, so both click handlers can
        // declare throws Exception.
        RxView.clicks(sendInviteButton).subscribe(o -> onSendInviteClicked(o));
        selectContactButton = rootView.findViewById(R.id.fragment_invite_friend_select_contact_button);
        RxView.clicks(selectContactButton).subscribe(o -> onSelectContactClicked(o));

        // Must exist before onStart, which calls onShown on it.
        presenter = new InviteFriendPresenterImpl(this);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.onShown();
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.onHidden();
    }

    /**
     * Any id other than the email button, including -1 when the group is cleared, falls back to
     * the phone layout.
     */
    private void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.fragment_invite_friend_phone_button:
                phoneNumberLayout.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.GONE);
                break;
            case R.id.fragment_invite_friend_email_button:
                phoneNumberLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.VISIBLE);
                break;
            default:
                phoneNumberLayout.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * If no segment is checked, neither case matches and the click does nothing.
     */
    private void onSendInviteClicked(Object o) throws Exception {
        switch (buttonGroup.getCheckedRadioButtonId()) {
            case R.id.fragment_invite_friend_phone_button:
                // The number is built by joining the picker's code and the typed digits; for
                // example, "+1" and "5551234567" become "+15551234567", which is then validated as
                // a whole.
                String phone = countryCodePicker.getSelectedCountryCodeWithPlus() + phoneNumberEditText.getText().toString();
                if (AppUtils.isValidPhone(phone))
                    InviteUtils.sendPhoneInvite(requireContext(), phone, getString(R.string.fragment_invite_friend_invite_text));
                else
                    Toast.makeText(App.getInstance(), getString(R.string.fragment_invite_friend_phone_number_invalid), Toast.LENGTH_LONG).show();
                break;
            case R.id.fragment_invite_friend_email_button:
                String mail = emailEditText.getText().toString();
                if (AppUtils.isValidEmail(mail))
                    InviteUtils.sendEmailInvite(requireContext(), mail, getString(R.string.fragment_invite_friend_invite_text));
                else
                    Toast.makeText(App.getInstance(), getString(R.string.fragment_invite_friend_email_invalid), Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Loading runs on the click's thread, and the presenter disables the controls while it works.
     */
    private void onSelectContactClicked(Object o) throws Exception {
        presenter.loadContacts();
    }

    /**
     * True enables sending and shows the contact button. The presenter passes
     * false before loading contacts and true afterwards, in a finally block.
     */
    @Override
    public void setControlsEnabled(boolean enabled) {
        sendInviteButton.setEnabled(enabled);
        selectContactButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showContacts(List<Contact> contacts) {
        final SelectContactDialog dialog = new SelectContactDialog();
        dialog.addContacts(contacts);
        // The listener captures the dialog so that the selection handler can dismiss it.
        dialog.listener = contact -> onContactSelected(dialog, contact);
        dialog.show(getParentFragmentManager(), SelectContactDialog.TAG);
    }

    private void onContactSelected(SelectContactDialog dialog, Contact contact) {
        // Only the first phone number is used; a contact with no numbers yields "", which goes
        // through the same validation and ends in the invalid-number toast.
        String phone = contact.getPhones().isEmpty() ? "" : contact.getPhones().get(0);
        if (AppUtils.isValidPhone(phone))
            InviteUtils.sendPhoneInvite(App.getInstance(), phone, getString(R.string.fragment_invite_friend_invite_text));
        else
            Toast.makeText(App.getInstance(), getString(R.string.fragment_invite_friend_phone_number_invalid), Toast.LENGTH_LONG).show();
        // The dialog closes whether the invite was sent or rejected.
        dialog.dismiss();
    }

    @Override
    public void showError(String message) {
        // message may be null when the exception carries no localized message.
        Toast.makeText(App.getInstance(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showEmptyContacts() {
        Toast.makeText(App.getInstance(), getString(R.string.fragment_invite_friend_contact_list_is_empty), Toast.LENGTH_LONG).show();
    }

    @Override
    public int getTitleId() {
        return R.string.fragment_invite_friend_title;
    }
}
