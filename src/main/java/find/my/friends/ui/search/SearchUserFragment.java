/*
 * Lets the user search other users by phone number, email or name and offers to invite a phone or
 * email contact when nothing is found. A segmented radio group picks the search type and shows
 * only the matching input, clearing all fields on each switch. The search button checks the active
 * input and passes it to the presenter created in onCreateView. The presenter calls back into
 * showPhoneInviteDialog, showEmailInviteDialog or showError, and the invite dialogs hand the typed
 * value to InviteUtils.
 */
package find.my.friends.ui.search;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.hbb20.CountryCodePicker;
import com.jakewharton.rxbinding2.view.RxView;

import info.hoang8f.android.segmented.SegmentedGroup;

import find.my.friends.R;
import find.my.friends.utils.AppUtils;
import find.my.friends.utils.InviteUtils;
import find.my.friends.ui.ScreenFragment;

public class SearchUserFragment extends ScreenFragment implements SearchUserContract.SearchUserView {
    public static final String TAG = "find.my.friends.ui.p.b";

    private View rootView;

    private SegmentedGroup buttonGroup;
    private ConstraintLayout phoneNumberLayout;
    private ConstraintLayout emailLayout;
    private ConstraintLayout nameLayout;

    private Button searchButton;

    private CountryCodePicker countryCodePicker;
    private EditText phoneNumberEditText;
    private EditText emailEditText;
    private EditText nameEditText;


    private SearchUserContract.SearchUserPresenter presenter;

    @Override
    public void setPresenter(SearchUserContract.SearchUserPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public String getScreenTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search_user, container, false);

        buttonGroup = rootView.findViewById(R.id.fragment_search_user_button_group);
        // Each change of search type goes through onSearchTypeChanged, which swaps the visible
        // input.
        buttonGroup.setOnCheckedChangeListener(this::onSearchTypeChanged);

        phoneNumberLayout = rootView.findViewById(R.id.fragment_search_user_phone_number_layout);
        countryCodePicker = rootView.findViewById(R.id.fragment_search_user_country_code_picker);
        phoneNumberEditText = rootView.findViewById(R.id.fragment_search_user_phone_number_edit_text);

        emailLayout = rootView.findViewById(R.id.fragment_search_user_email_layout);
        emailEditText = rootView.findViewById(R.id.fragment_search_user_email_edit_text);

        nameLayout = rootView.findViewById(R.id.fragment_search_user_name_layout);
        nameEditText = rootView.findViewById(R.id.fragment_search_user_name_edit_text);

        searchButton = rootView.findViewById(R.id.fragment_search_user_send_invite_button);
        // Each click on the button emits an item on the RxBinding stream, handled by
        // onSearchClicked.
        RxView.clicks(searchButton).subscribe(this::onSearchClicked);

        // Must exist before onStart, which calls presenter.onShown.
        presenter = new SearchUserPresenterImpl(this);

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
     * Each branch leaves exactly one input layout visible and empties all three texts, so a value
     * typed in an earlier mode is never sent; an unknown id falls back to the phone layout.
     */
    private void onSearchTypeChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.fragment_search_user_phone_button:
                phoneNumberLayout.setVisibility(View.VISIBLE);
                phoneNumberEditText.setText("");
                emailLayout.setVisibility(View.GONE);
                emailEditText.setText("");
                nameLayout.setVisibility(View.GONE);
                nameEditText.setText("");
                break;
            case R.id.fragment_search_user_email_button:
                phoneNumberLayout.setVisibility(View.GONE);
                phoneNumberEditText.setText("");
                emailLayout.setVisibility(View.VISIBLE);
                emailEditText.setText("");
                nameLayout.setVisibility(View.GONE);
                nameEditText.setText("");
                break;
            case R.id.fragment_search_user_name_button:
                phoneNumberLayout.setVisibility(View.GONE);
                phoneNumberEditText.setText("");
                emailLayout.setVisibility(View.GONE);
                emailEditText.setText("");
                nameLayout.setVisibility(View.VISIBLE);
                nameEditText.setText("");
                break;
            default:
                phoneNumberLayout.setVisibility(View.VISIBLE);
                phoneNumberEditText.setText("");
                emailLayout.setVisibility(View.GONE);
                emailEditText.setText("");
                nameLayout.setVisibility(View.GONE);
                nameEditText.setText("");
                break;
        }
    }

    @Override
    public void showPhoneInviteDialog(String phone) {
        // Shown by the presenter when a phone search finds nobody; the lambda captures the number
        // so the positive button can pass it on.
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.fragment_search_user_empty_results_warning)
                .setMessage(getString(R.string.fragment_search_user_empty_results_invite, phone))
                .setPositiveButton(R.string.yes, (dialog, which) -> sendPhoneInvite(phone, dialog, which))
                .setNegativeButton(R.string.no, SearchUserFragment::onPhoneInviteCancelled)
                .create().show();
    }

    /**
     * Dismisses the dialog before starting the invite with the shared invite_text message.
     */
    private void sendPhoneInvite(String phone, DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        InviteUtils.sendPhoneInvite(requireContext(), phone, getString(R.string.invite_text));
    }

    private static void onPhoneInviteCancelled(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    @Override
    public void showEmailInviteDialog(String email) {
        // Same flow as the phone dialog, for an email search that found nobody.
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.fragment_search_user_empty_results_warning)
                .setMessage(getString(R.string.fragment_search_user_empty_results_invite, email))
                .setPositiveButton(R.string.yes, (dialog, which) -> sendEmailInvite(email, dialog, which))
                .setNegativeButton(R.string.no, SearchUserFragment::onEmailInviteCancelled)
                .create().show();
    }

    private void sendEmailInvite(String email, DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        InviteUtils.sendEmailInvite(requireContext(), email, getString(R.string.invite_text));
    }

    private static void onEmailInviteCancelled(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    @Override
    public void showError(String error) {
        Toast.makeText(requireContext(), error, Toast.LENGTH_LONG).show();
    }

    /**
     * getCheckedRadioButtonId returns -1 when no button is checked, in which case no case matches
     * and nothing happens; each branch passes empty strings for the unused fields, which the
     * presenter treats as unset.
     */
    private void onSearchClicked(Object o) throws Exception {
        int checkedId = buttonGroup.getCheckedRadioButtonId();
        switch (checkedId) {
            case R.id.fragment_search_user_phone_button:
                // The country code with its plus sign is joined to the typed digits, for example
                // "+1" and "5551234" become "+15551234", before AppUtils.isValidPhone checks it.
                String phone = countryCodePicker.getSelectedCountryCodeWithPlus() + phoneNumberEditText.getText().toString();
                if (AppUtils.isValidPhone(phone)) {
                    presenter.searchUser(phone, "", "");
                } else {
                    Toast.makeText(requireContext(), getString(R.string.fragment_search_user_phone_incorrect), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.fragment_search_user_email_button:
                String email = emailEditText.getText().toString();
                if (AppUtils.isValidEmail(email)) {
                    presenter.searchUser("", email, "");
                } else {
                    Toast.makeText(requireContext(), getString(R.string.fragment_search_user_email_incorrect), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.fragment_search_user_name_button:
                String name = nameEditText.getText().toString();
                // A name only has to be non-empty; nothing is trimmed, so a single space passes.
                if (!name.isEmpty()) {
                    presenter.searchUser("", "", name);
                } else {
                    Toast.makeText(requireContext(), getString(R.string.fragment_search_user_name_incorrect), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public int getTitleId() {
        return R.string.fragment_search_user_title;
    }
}
