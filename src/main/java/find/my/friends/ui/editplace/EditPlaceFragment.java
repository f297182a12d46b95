/*
 * Hosts the place-editing screen: a map with a draggable marker and a radius circle, and a bottom
 * sheet with radius, image, name, description, visibility and friend controls. onCreateView wires
 * the widgets and creates a PlacePresenter. When the map is ready, the presenter waits for a place
 * on the bus and calls showPlace, which draws the marker and requests the friend list. Saving
 * starts from a bus event bound in onStart: savePlace checks the fields, the presenter sends the
 * update, and submitUsers then forwards the chip selections. The seek bar, the drag listener and
 * drawRadius share the radius and marker fields.
 */
package find.my.friends.ui.editplace;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.jakewharton.rxbinding2.view.RxView;

import find.my.friends.App;
import find.my.friends.R;
import find.my.friends.data.UserProfile;
import find.my.friends.events.Event;
import find.my.friends.dialogs.ChoosePhotoDialog;
import find.my.friends.ui.ScreenFragment;
import find.my.friends.utils.AppUtils;
import find.my.friends.views.UsersChipGroup;

import java.io.File;
import java.util.List;

public class EditPlaceFragment extends ScreenFragment implements OnMapReadyCallback, EditPlaceContract.View {

    public static final String TAG = "find.my.friends.ui.k.b";
    private View rootView;
    private EditPlaceContract.Presenter presenter;
    private FrameLayout mapContainer;
    private GoogleMap map;
    private ConstraintLayout bottomSheetLayout;
    private BottomSheetBehavior bottomSheetBehavior;
    ImageView upDownImage;
    ConstraintLayout radiusControlsLayout;
    TextView radiusText;
    SeekBar radiusSeekBar;
    private UsersChipGroup usersChipGroup;
    private ImageView placeImage;
    private TextView pickImageText;
    private EditText nameEdit;
    private EditText descriptionEdit;
    private ConstraintLayout visibilityLayout;
    private ImageView visibilityImage;
    /**
     * Set only by showPlace and the drag listener. While it is null, drawRadius draws nothing and
     * savePlace returns without saving.
     */
    Marker marker;
    private Circle circle;
    /**
     * Circle radius in metres, kept as seek bar progress plus 100, so it ranges from 100 to 1000.
     */
    int radius;
    /**
     * Mirrors the sheet state. Clicks and the delayed toggle flip it, and the sheet callback
     * resyncs it after user drags.
     */
    private boolean sheetExpanded = false;

    @Override
    public final void setPresenter(EditPlaceContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final String getScreenTag() {
        return TAG;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_edit_place, container, false);

        mapContainer = rootView.findViewById(R.id.fragment_edit_place_map_container);
        bottomSheetLayout = rootView.findViewById(R.id.fragment_edit_place_bottom_sheet_layout);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
        // Only the two resting states update the flag; dragging and settling states are ignored.
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // setSheetExpanded also calls setState with the state the sheet has just reached,
                // which keeps the flag and the sheet in step.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    setSheetExpanded(true);
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    setSheetExpanded(false);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // slideOffset is 0 when collapsed and 1 when expanded, so the arrow turns from 0
                // to 180 degrees, and reaches 90 halfway.
                upDownImage.setRotation(slideOffset * 180);
            }
        });
        upDownImage = rootView.findViewById(R.id.fragment_edit_place_up_down_bottom_image_view);

        RxView.clicks(upDownImage)
                .subscribe(this::onSheetClicked);

        // sheet delayed action
        new Handler().postDelayed(this::toggleSheet, 1500);

        radiusControlsLayout = rootView.findViewById(R.id.fragment_edit_place_radius_controls_layout);
        radiusText = rootView.findViewById(R.id.fragment_edit_place_radius_current_text_view);
        radiusSeekBar = rootView.findViewById(R.id.fragment_edit_place_radius_seek_bar);
        // The listener is registered before setMax and setProgress, so the initial progress change
        // already fills the label and the radius.
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 gives 100 and the maximum of 900 gives 1000. The bar is read
                // directly, which holds the same value as the progress argument.
                radius = radiusSeekBar.getProgress() + 100;
                radiusText.setText(getString(R.string.fragment_edit_place_radius_current_label, String.valueOf(radius)));
                // Does nothing visible until a marker exists.
                drawRadius();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The controls are fully opaque while the thumb is held and dimmed to 0.6
                // otherwise, matching the starting alpha set below.
                radiusControlsLayout.setAlpha(1f);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                radiusControlsLayout.setAlpha(0.6f);
            }
        });
        radiusSeekBar.setMax(900);
        // Progress 150 gives the default radius of 250. When this differs from the bar's current
        // progress, the listener updates the label.
        radiusSeekBar.setProgress(150);
        radiusControlsLayout.setAlpha(0.6f);

        usersChipGroup = rootView.findViewById(R.id.fragment_edit_place_tracked_users_chip_group);

        placeImage = rootView.findViewById(R.id.fragment_edit_place_image_view);
        pickImageText = rootView.findViewById(R.id.fragment_edit_place_pick_image_text_view);

        RxView.clicks(pickImageText)
                .subscribe(this::onPickImageClicked);

        nameEdit = rootView.findViewById(R.id.fragment_edit_place_name_edit_text);
        descriptionEdit = rootView.findViewById(R.id.fragment_edit_place_description_edit_text);

        visibilityLayout = rootView.findViewById(R.id.fragment_edit_place_visibility_layout);
        visibilityImage = rootView.findViewById(R.id.fragment_edit_place_visibility_image_view);

        RxView.clicks(visibilityLayout)
                .subscribe(this::onVisibilityClicked);

        // The map is added as a child fragment; getMapAsync leads to onMapReady, which starts
        // loading the place.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction()
                .add(R.id.fragment_edit_place_map_container, mapFragment)
                .commit();
        mapFragment.getMapAsync(this);

        // A new presenter is created with each view. onShown makes it call setPresenter with
        // itself, so the field holds the same instance.
        presenter = new PlacePresenter(this);
        presenter.onShown();

        return rootView;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Save requests arrive on the bus. onStop calls onHidden, which unregisters the presenter,
        // so the save subscription is renewed on each start.
        presenter.bindSaveEvent();
    }

    @Override
    public final void onStop() {
        super.onStop();
        presenter.onHidden();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 3413 is the request code passed to AppUtils.openCamera. The camera returns a bitmap
        // under the "data" extra, which is saved to a file whose path goes to the presenter for
        // upload.
        if (requestCode == 3413 && resultCode == Activity.RESULT_OK) {
            // get pic from camera
            Bundle extras = data.getExtras();

            // Without a bitmap, nothing is saved or uploaded.
            if (extras.get("data") == null) {
                return;
            }

            Bitmap bitmap = (Bitmap) extras.get("data");
            File file = AppUtils.saveBitmap(requireContext(), bitmap, 100);

            presenter.onImagePicked(file.getPath());

        } else if (requestCode == 3414 && resultCode == Activity.RESULT_OK) {

            // 3414 comes from the gallery option. The returned Uri is decoded through the content
            // resolver; if decoding fails, the message is shown and handling stops.
            Uri imageUri = data.getData();

            Bitmap bitmap;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(requireActivity().getContentResolver(), imageUri);
            } catch (Exception e) {
                e.printStackTrace();
                showError(e.getLocalizedMessage());
                return;
            }

            // get pic from gallery
            File file = AppUtils.saveBitmap(requireContext(), bitmap, 50);

            presenter.onImagePicked(file.getPath());
        }
    }

    @Override
    public final void showPlace(Event place) {
        // The place stores its radius as a string. For example, "300" sets radius to 300 and moves
        // the bar to 200, whose listener recomputes 300 and redraws the circle.
        radius = place.distance != null ? Integer.valueOf(place.distance) : radius;
        radiusSeekBar.setProgress(radius - 100);

        // loadPlace is called from onMapReady, so the map is set before a place can arrive through
        // the presenter.
        if (map != null) {
            // Clearing removes the earlier marker and circle, so a repeated place delivery does
            // not stack markers.
            map.clear();
            MarkerOptions markerOptions = new MarkerOptions().position(place.getPosition());
            markerOptions.draggable(true);
            marker = map.addMarker(markerOptions);

            drawRadius();

            map.animateCamera(CameraUpdateFactory.newLatLngZoom(place.getPosition(), 15.0f));
            // Every drag step updates the marker and redraws the circle, so the circle follows the
            // pin and savePlace reads the dropped position.
            map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(@NonNull Marker draggedMarker) {

                }

                @Override
                public void onMarkerDrag(@NonNull Marker draggedMarker) {
                    marker = draggedMarker;
                    drawRadius();
                }

                @Override
                public void onMarkerDragEnd(@NonNull Marker draggedMarker) {
                    marker = draggedMarker;
                    drawRadius();
                }
            });
        }

        Glide.with(this)
                .asBitmap()
                .apply(new RequestOptions().placeholder(R.drawable.ic_place_image_stub))
                .load(place.picUrl)
                .into(placeImage);

        nameEdit.setText(place.name);
        descriptionEdit.setText(place.description);
        // A publicFlag of "1" shows the visible icon; any other value shows the invisible one.
        visibilityImage.setImageDrawable(place.publicFlag.equals("1") ? ContextCompat.getDrawable(requireContext(), R.drawable.ic_visible) : ContextCompat.getDrawable(requireContext(), R.drawable.ic_invisible));

        // Users are fetched only after the place is shown, because showUsers needs place.followers
        // to pre-check the chips.
        presenter.loadUsers();
    }

    @Override
    public final void showPlaceImage(String url) {
        Glide.with(this)
                .asBitmap()
                .apply(new RequestOptions().placeholder(R.drawable.ic_place_image_stub))
                .load(url)
                .into(placeImage);
    }

    @Override
    public final void showError(String localizedMessage) {
        Toast.makeText(App.getInstance(), localizedMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void submitUsers() {
        // Checked users are followed and unchecked ones unfollowed, in that order. The presenter
        // posts its closing bus events from these two calls.
        presenter.followPlaces(usersChipGroup.getCheckedUsersList());
        presenter.unfollowPlaces(usersChipGroup.getUncheckedUsersList());
    }

    @Override
    public final void showMessage(String error) {
        Toast.makeText(App.getInstance(), error, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void savePlace() {
        String name = nameEdit.getText().toString();
        String description = descriptionEdit.getText().toString();

        // Both fields must be non-empty; text made only of spaces still passes this check.
        if (name.isEmpty() || description.isEmpty()) {
            Toast.makeText(App.getInstance(), getString(R.string.fragment_edit_place_need_all_fields), Toast.LENGTH_LONG).show();
            return;
        }

        if (marker == null) {
            return; // the map has not shown the place yet
        }

        // Radius and marker position are read at save time, so the request carries the last slider
        // and drag values.
        presenter.savePlace(name, description, radius, marker.getPosition());
    }

    /**
     * Also drives the sheet. It is called by the click handler, the delayed toggle and the sheet
     * callback.
     */
    public final void setSheetExpanded(boolean sheetExpanded) {
        this.sheetExpanded = sheetExpanded;
        bottomSheetBehavior.setState(sheetExpanded ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
    }

    @Override
    public final void showUsers(List<UserProfile> profileList, Event place) {
        usersChipGroup.setUsers(profileList);

        // When followers is null, no chip is pre-checked.
        if (place.followers != null) {
            usersChipGroup.setCheckedUsers(place.followers);
        }
    }

    @Override
    public final void showNotice(String localizedMessage) {
        Toast.makeText(App.getInstance(), localizedMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void setVisibility(boolean visible) {
        visibilityImage.setImageDrawable(visible ? ContextCompat.getDrawable(requireContext(), R.drawable.ic_visible) : ContextCompat.getDrawable(requireContext(), R.drawable.ic_invisible));
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        presenter.loadPlace();
    }

    private void onSheetClicked(Object o) throws Exception {
        setSheetExpanded(!sheetExpanded);
    }

    /**
     * Runs once, 1500 ms after the view is created, through the Handler posted in onCreateView. It
     * flips the current state, so a collapsed sheet opens, but a sheet the user already opened
     * closes.
     */
    private void toggleSheet() {
        setSheetExpanded(!sheetExpanded);
    }

    private void onVisibilityClicked(Object o) throws Exception {
        // The presenter flips the place's flag and calls setVisibility back with the new value.
        presenter.toggleVisibility();
    }

    /**
     * Replaces the circle: the previous one is removed, then a new one is drawn at the marker with
     * the current radius. With no marker, only the removal happens.
     */
    final void drawRadius() {
        if (circle != null) {
            circle.remove();
        }
        if (marker != null) {
            CircleOptions circleOptions = new CircleOptions();
            circleOptions.center(marker.getPosition());
            circleOptions.radius(radius);
            circleOptions.strokeColor(requireContext().getResources().getColor(R.color.red400_alpha));
            circleOptions.fillColor(requireContext().getResources().getColor(R.color.red200_alpha));
            circleOptions.strokeWidth(2.0F);
            circle = map.addCircle(circleOptions);
        }
    }

    /**
     * All three permissions must be granted before the chooser opens. Otherwise they are requested
     * with code 3435 and this tap ends, so the user has to tap again.
     */
    private void onPickImageClicked(Object o) throws Exception {

        // check permissions
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(requireActivity(), permissions, 3435);

        } else {

            // show dialog
            final ChoosePhotoDialog dialog = new ChoosePhotoDialog();

            // Each choice dismisses the dialog first. The gallery and camera codes 3414 and 3413
            // are the ones onActivityResult checks.
            dialog.listener = new ChoosePhotoDialog.PhotoListener() {
                @Override
                public void onGalleryChosen() {
                    dialog.dismiss();
                    AppUtils.openGallery(EditPlaceFragment.this, 3414);
                }

                @Override
                public void onCameraChosen() {
                    dialog.dismiss();
                    AppUtils.openCamera(EditPlaceFragment.this, 3413);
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
    public final int getTitleId() {
        return R.string.fragment_edit_place_title;
    }
}
