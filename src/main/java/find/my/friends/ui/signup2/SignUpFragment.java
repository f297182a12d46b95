/*
 * Hosts the sign-up form: it collects the name, password and repeated password, lets the user pick
 * an avatar from the camera or the gallery, and hands both to SignUpPresenter. onCreateView wires
 * the clicks and creates the presenter, and onStart and onStop forward to its onShown and
 * onHidden. Picked images return through onActivityResult under request codes 3445 (camera) and
 * 3446 (gallery); each is saved to a file and uploaded by path. The presenter answers through the
 * View methods.
 */
package find.my.friends.ui.signup2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jakewharton.rxbinding2.view.RxView;

import de.hdodenhof.circleimageview.CircleImageView;

import find.my.friends.App;
import find.my.friends.R;
import find.my.friends.dialogs.ChoosePhotoDialog;
import find.my.friends.utils.AppUtils;
import find.my.friends.ui.ScreenFragment;
import find.my.friends.ui.main.MainActivity;

import java.io.File;

public class SignUpFragment extends ScreenFragment implements SignUpContract.View {


    private CircleImageView avatarView;
    private EditText nameField;
    private EditText passwordField;
    private EditText passwordRepeatField;
    private ConstraintLayout confirmLayout;
    private View rootView;

    /**
     * Returned by getScreenTag to identify this screen.
     */
    public final static String TAG = "find.my.friends.ui.u.b";

    private SignUpContract.Presenter presenter;

    @Override
    public void setPresenter(SignUpContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public String getScreenTag() {
        return TAG;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sign_up_user_info, container, false);

        avatarView = rootView.findViewById(R.id.fragment_sign_up_user_info_image_view);
        // Every tap on the avatar runs pickImage.
        RxView.clicks(avatarView)
                .subscribe(this::pickImage);

        nameField = rootView.findViewById(R.id.fragment_sign_up_user_info_name_edit_text);
        passwordField = rootView.findViewById(R.id.fragment_sign_up_user_info_password_edit_text);
        passwordRepeatField = rootView.findViewById(R.id.fragment_sign_up_user_info_password_repeat_edit_text);

        confirmLayout = rootView.findViewById(R.id.fragment_sign_up_user_info_confirm_layout);
        // Every tap runs the field checks and registers only if all of them pass.
        RxView.clicks(confirmLayout)
                .subscribe(this::validateAndRegister);

        // Created here, before onStart calls onShown, which passes the presenter back through
        // setPresenter.
        presenter = new SignUpPresenter(this);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Camera result: the bitmap arrives in the "data" extra and is saved through
            // saveBitmap with 100 (the gallery case passes 50) before it is uploaded by path.
            case 3445:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    // Without a bitmap extra the result is dropped and nothing is uploaded.
                    if (extras.get("data") == null) {
                        return;
                    }
                    Bitmap imageBitmap = (Bitmap) extras.get("data");

                    File dest = AppUtils.saveBitmap(requireContext(), imageBitmap, 100);
                    presenter.uploadImage(dest.getPath());
                }
                break;
            case 3446:
                if (resultCode == Activity.RESULT_OK) {
                    // Gallery result: the chosen Uri is decoded through the content resolver; if
                    // decoding throws, the stack trace is printed and nothing is uploaded.
                    Uri filePath = data.getData();
                    Bitmap bitmap = null;
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(requireActivity().getContentResolver(), filePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    File dest = AppUtils.saveBitmap(requireContext(), bitmap, 50);
                    presenter.uploadImage(dest.getPath());
                }
                break;
        }
    }

    @Override
    public void showAvatar(String url) {
        // Loads the uploaded URL as a bitmap into the round avatar and shows the stub drawable
        // until it arrives.
        Glide.with(this)
                .asBitmap()
                .apply(
                        new RequestOptions()
                                .placeholder(R.drawable.ic_place_image_stub)
                )
                .load(url)
                .into(avatarView);
    }

    @Override
    public void showUploadError(String message) {
        // Wraps the presenter's message in the upload-error string resource.
        Toast.makeText(App.getInstance(),
                getString(R.string.fragment_sign_up_user_info_upload_image_error, message),
                Toast.LENGTH_LONG)
        .show();
    }

    @Override
    public void showError(String message) {
        Toast.makeText(App.getInstance(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void navigateToMain() {
        final Intent mainIntent = new Intent(requireContext(), MainActivity.class);
        // CLEAR_TOP with NEW_TASK starts MainActivity, and finishing the host activity keeps back
        // navigation from returning to sign-up.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainIntent);
        requireActivity().finish();
    }

    /**
     * The checks run in order and stop at the first failure: empty name, password shorter than 6
     * characters, then a mismatch with the repeat field. For example, "abc12" fails on length
     * before any mismatch is checked.
     */
    private void validateAndRegister(Object o) throws Exception {
        final String name = nameField.getText().toString();
        final String password = passwordField.getText().toString();
        final String passwordRepeat = passwordRepeatField.getText().toString();

        if (name == null || name.isEmpty()) {
            Toast.makeText(App.getInstance(), getString(R.string.fragment_sign_up_user_info_need_name), Toast.LENGTH_LONG).show();
            return;
        }

        if (password != null && password.length() < 6) {
            Toast.makeText(App.getInstance(), getString(R.string.fragment_sign_up_user_info_password_less_than_6), Toast.LENGTH_LONG).show();
            return;
        }

        if (password == null || passwordRepeat == null || !password.equals(passwordRepeat)) {
            Toast.makeText(App.getInstance(), getString(R.string.fragment_sign_up_user_info_password_not_equals), Toast.LENGTH_LONG).show();
            return;
        }

        presenter.register(name, password);
    }

    private void pickImage(Object o) throws Exception {
        // All three permissions must be granted. If any is missing, all three are requested under
        // code 3435 and no dialog is shown for this tap.
        int readStorageResult = ContextCompat.checkSelfPermission(requireContext(),
                 Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeStorageResult = ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cameraResult = ContextCompat.checkSelfPermission(requireContext(),  Manifest.permission.CAMERA);

        if (readStorageResult != PackageManager.PERMISSION_GRANTED
                || writeStorageResult != PackageManager.PERMISSION_GRANTED
                || cameraResult != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                    3435);
        } else {
            final ChoosePhotoDialog dialog = new ChoosePhotoDialog();

            // Each choice dismisses the dialog first; gallery and camera then start with the
            // request codes that onActivityResult matches.
            dialog.listener = new ChoosePhotoDialog.PhotoListener() {
                @Override
                public void onGalleryChosen() {
                    dialog.dismiss();
                    AppUtils.openGallery(SignUpFragment.this, 3446);
                }

                @Override
                public void onCameraChosen() {
                    dialog.dismiss();
                    AppUtils.openCamera(SignUpFragment.this, 3445);
                }

                @Override
                public void onCancelChosen() {
                    dialog.dismiss();
                }
            };
            dialog.show(getParentFragmentManager(), ChoosePhotoDialog.TAG);
        }
    }

    @Override
    public int getTitleId() {
        return R.string.fragment_sign_up_user_info_title;
    }
}
