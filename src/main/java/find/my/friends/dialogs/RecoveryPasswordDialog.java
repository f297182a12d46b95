package find.my.friends.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.jakewharton.rxbinding2.view.RxView;

import find.my.friends.R;

/**
 * Asks for the phone number or e-mail of the account whose password is to be recovered, and hands
 * it to the callback.
 */
public class RecoveryPasswordDialog extends DialogFragment {
    public static final String TAG = "find.my.friends.d.h";

    /**
     * Must be set before OK is tapped.
     */
    public Callback callback;

    private View view;

    private EditText phoneOrEmailField;
    private ProgressBar progressBar;

    private Button okButton;
    private Button cancelButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_recovery_password, container, false);

        phoneOrEmailField = view.findViewById(R.id.dialog_recovery_password_phone_or_email_edit_text);
        progressBar = view.findViewById(R.id.dialog_recovery_password_progress_bar);

        okButton = view.findViewById(R.id.dialog_recovery_password_ok_button);
        RxView.clicks(okButton).subscribe(this::onOkClick);
        cancelButton = view.findViewById(R.id.dialog_recovery_password_cancel_button);
        RxView.clicks(cancelButton).subscribe(this::onCancelClick);

        return view;
    }

    /**
     * Shows the progress bar and blocks OK while a request is on its way.
     */
    public void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        okButton.setEnabled(!loading);
    }

    /**
     * An empty field is reported through onNoPassword and the dialog stays open; otherwise the
     * text goes to onPasswordSubmitted and the dialog closes.
     */
    private void onOkClick(Object click) throws Exception {
        String phoneOrEmail = phoneOrEmailField.getText().toString().trim();

        if (TextUtils.isEmpty(phoneOrEmail)) {
            callback.onNoPassword();
            return;
        }

        setLoading(true);
        callback.onPasswordSubmitted(phoneOrEmail);
        dismiss();
    }

    private void onCancelClick(Object click) throws Exception {
        dismiss();
    }

    public interface Callback {
        void onPasswordSubmitted(String phoneOrEmail);

        void onNoPassword();
    }
}
