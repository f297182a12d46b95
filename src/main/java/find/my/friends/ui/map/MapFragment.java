/*
 * Shows the map screen: a Google map with friends and events as clustered markers, a horizontal
 * strip of user thumbnails, and buttons to zoom, center, add a place, share the position, invite
 * and search. The fragment is the view side of a presenter pair: clicks, long presses and
 * info-window taps go to the presenter, which calls back into showUsers, showEvents, showLocation,
 * showPushSent, showPushedUser and showAlert. onCreateView builds the views and requests the map
 * asynchronously, so map, clusterMgr and pointRenderer stay null until onMapReady. Two markers are
 * kept outside clustering: the stored last position and the live own position, which replaces it
 * on the first fix.
 */
package find.my.friends.ui.map;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.jakewharton.rxbinding2.view.RxView;

import find.my.friends.App;
import find.my.friends.R;
import find.my.friends.clustering.PointRenderer;
import find.my.friends.data.FriendLocation;
import find.my.friends.data.MessageItem;
import find.my.friends.data.Preferences;
import find.my.friends.data.UserProfile;
import find.my.friends.events.Event;
import find.my.friends.dialogs.ActionsWithMapDialog;
import find.my.friends.dialogs.InfoDialog;
import find.my.friends.service.LocationScheduler;
import find.my.friends.ui.ScreenFragment;
import find.my.friends.utils.AppUtils;

import java.net.URLEncoder;
import java.util.List;

/**
 * Acts as the map view for the presenter, as the map-ready callback and as the listener for
 * info-window taps.
 */
public class MapFragment
  extends ScreenFragment
  implements GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback, MapContract.MapView
{
  /**
   * Returned by getScreenTag as this screen's identifier.
   */
  public static final String TAG = "find.my.friends.ui.i.c";
  /**
   * Created in onMapReady. Users and events share this one manager, so clearing it for either
   * removes both.
   */
  private ClusterManager<ClusterItem> clusterMgr;
  private UserThumbnailAdapter friendsAdapter;
  private FloatingActionButton fbAddPlace;
  private FloatingActionButton fbFind;
  private FloatingActionButton fbInvite;
  private FloatingActionButton fbShareLocation;
  private GoogleMap map;
  /**
   * Marker for the live position, created by the first non-null fix in showLocation and moved by
   * later fixes.
   */
  private Marker myLocation;
  /**
   * Marker for the position stored in Preferences. It is removed once a live fix arrives and is
   * the fallback for centering, adding a place and sharing.
   */
  private Marker lastLocation;
  private PointRenderer pointRenderer;
  private MapContract.MapPresenter presenter;
  /**
   * True from showPushSent until showPushedUser or the 20-second timeout. While set, taps on a
   * friend's info window show a notice instead of a new request.
   */
  private boolean pushSent = false;
  private View rootView;

  @Override
  public final void setPresenter(MapContract.MapPresenter presenter) { this.presenter = presenter; }

  @Override
  public final String getScreenTag() { return TAG; }

  @Override
  public final View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.rootView = inflater.inflate(R.layout.fragment_map, container, false);
    mapContainer = rootView.findViewById(R.id.fragment_map_container);
    zoomInButton = rootView.findViewById(R.id.fragment_map_zoom_in_button);
    // Each click stream is subscribed with a method reference, and every handler ignores the
    // emitted object.
    RxView.clicks(zoomInButton).subscribe(this::zoomIn);
    zoomOutButton = rootView.findViewById(R.id.fragment_map_zoom_out_button);
    RxView.clicks(zoomOutButton).subscribe(this::zoomOut);
    centerButton = rootView.findViewById(R.id.fragment_map_center_position_button);
    RxView.clicks(centerButton).subscribe(this::centerOnPosition);
    fbAddPlace = rootView.findViewById(R.id.fragment_map_add_place_button);
    RxView.clicks(fbAddPlace).subscribe(this::addPlace);
    fbShareLocation = rootView.findViewById(R.id.fragment_map_share_location_button);
    RxView.clicks(fbShareLocation).subscribe(this::shareLocation);
    fbInvite = rootView.findViewById(R.id.fragment_map_invite_friend_button);
    RxView.clicks(fbInvite).subscribe(this::inviteFriend);
    fbFind = rootView.findViewById(R.id.fragment_map_find_button);
    RxView.clicks(fbFind).subscribe(this::findFriends);

    friendsLayout = rootView.findViewById(R.id.fragment_map_friends_layout);
    friendsLayout.setVisibility(View.VISIBLE);

    friendsRecyclerView = rootView.findViewById(R.id.fragment_map_friends_recycler_view);
    friendsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

    SupportMapFragment mapFragment;
    // With a stored position, the map opens centered there at zoom 17 rather than at the default
    // camera.
    LatLng latLng = Preferences.getLastLocation();
    if (latLng != null) {
      CameraPosition camera = new CameraPosition.Builder().target(latLng).zoom(17.0F).build();
      GoogleMapOptions options = new GoogleMapOptions().camera(camera);
      mapFragment = SupportMapFragment.newInstance(options);
    }
    else {
      mapFragment = SupportMapFragment.newInstance();
    }
    // The map fragment is added as a child into the container. getMapAsync calls onMapReady later,
    // not during this method.
    getChildFragmentManager().beginTransaction().add(R.id.fragment_map_container, mapFragment).commit();
    mapFragment.getMapAsync(this);
    // Creates the presenter with this view, so a presenter passed earlier through setPresenter is
    // replaced.
    presenter = new MapPresenterImpl(this);
    return rootView;
  }

  @Override
  public final void onStart() {
    // Removes the gray overlay that onStop puts over the map before the presenter is told the
    // screen is shown.
    mapContainer.setForeground(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
    super.onStart();
    presenter.onShown();
  }

  @Override
  public final void onStop() {
    // Grays out the map container while the fragment is stopped.
    mapContainer.setForeground(new ColorDrawable(getResources().getColor(R.color.gray300)));
    super.onStop();
    presenter.onHidden();
  }

  @Override
  public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // 1001 is the request code used by checkLocationAccess.
    if (requestCode == 1001) {
      boolean permissionGranted = false;
      // Location work starts if any one of the requested permissions was granted, so coarse
      // location alone is enough.
      for (int result : grantResults) {
        permissionGranted |= result == PackageManager.PERMISSION_GRANTED;
      }
      if (permissionGranted) {
        presenter.onRefresh();
        LocationScheduler.startLocalService(App.getInstance());
      }
    }
  }

  @Override
  public final void onMapReady(@NonNull GoogleMap googleMap) {
    // From here on the show methods can place markers.
    map = googleMap;

    // The stored position gets its own icon; showLocation removes this marker when the first live
    // fix comes in.
    LatLng lastLocation = Preferences.getLastLocation();
    if (lastLocation != null) {
      BitmapDescriptor pin = BitmapDescriptorFactory.fromResource(R.drawable.ic_last_location);
      MarkerOptions marker = new MarkerOptions().position(lastLocation).icon(pin);
      this.lastLocation = map.addMarker(marker);
    }

    // long press on the map opens the map actions dialog
    map.setOnMapLongClickListener(this::showMapActions);

    clusterMgr = new ClusterManager<>(getActivity(), map);
    pointRenderer = new PointRenderer(getActivity(), map, clusterMgr);

    // replace the cluster manager's default renderer with the custom one
    clusterMgr.setRenderer(pointRenderer);

    // Marker taps go to the cluster manager so it can handle taps on clusters and on single items.
    map.setOnMarkerClickListener(clusterMgr);

    // Regroups markers each time the camera settles, because clustering depends on the zoom level.
    map.setOnCameraIdleListener(this::recluster);

    map.setOnInfoWindowClickListener(this);

    map.getUiSettings().setMapToolbarEnabled(false);

    // Info-window contents are built by an adapter that uses the same renderer as the cluster
    // manager.
    map.setInfoWindowAdapter(new MapInfoWindowAdapter(pointRenderer));
  }

  @Override
  public final void checkLocationAccess() {
    // If either permission is missing, both are requested; the answer arrives in
    // onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      String[] permissionsNeed = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
      requestPermissions(permissionsNeed, 1001);
    }
    else {
      LocationManager lm = (LocationManager)requireContext().getSystemService(Context.LOCATION_SERVICE);
      boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
      // GPS being off only raises a warning with a shortcut to settings. The refresh and the
      // location service below start whatever the user picks.
      if (!gpsEnabled) {
        new AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.fragment_map_gps_disabled_warning))
                .setMessage(getString(R.string.fragment_map_gps_disabled_are_you_sure))
                .setPositiveButton(R.string.fragment_map_gps_disabled_ok, this::openLocationSettings)
                .setNegativeButton(R.string.fragment_map_gps_disabled_cancel, MapFragment::dismissDialog)
                .create().show();
      }
      presenter.onRefresh();
      LocationScheduler.startLocalService(App.getInstance());
    }
  }

  /**
   * Opens the system location settings; the dialog and button arguments are unused.
   */
  private void openLocationSettings(DialogInterface dialog, int which) {
    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
  }

  private static void dismissDialog(DialogInterface dialog, int which) {
    dialog.dismiss();
  }

  @Override
  public final void showUsers(final List<UserProfile> users) {
    // Clears every item, events included, before the users are added again.
    if (clusterMgr != null) {
      clusterMgr.clearItems();
    }

    // A new adapter is built on each call, and tapping a thumbnail calls focusFriend.
    this.friendsAdapter = new UserThumbnailAdapter(users);
    friendsAdapter.listener = this::focusFriend;
    friendsRecyclerView.setAdapter(friendsAdapter);

    // Before onMapReady there is no map to add markers to; the thumbnails are shown all the same.
    if (map == null || map.getProjection().getVisibleRegion().latLngBounds == null) {
      return;
    }

    // Each UserProfile goes into the cluster manager directly as a ClusterItem.
    for (UserProfile user : users) {
      clusterMgr.addItem(user);
    }

    if (clusterMgr != null) {
      clusterMgr.cluster();
    }
  }

  /**
   * Animates to the user at zoom 17 and opens the info window only when pointRenderer returns a
   * marker for that user.
   */
  private void focusFriend(UserProfile user) {
    if (map != null) {
      CameraUpdate location = CameraUpdateFactory.newLatLngZoom(user.getPosition(), 17.0F);
      map.animateCamera(location);
      Marker marker = pointRenderer.getMarker(user);
      if (marker != null) {
        marker.showInfoWindow();
      }
    }
  }

  @Override
  public final void showPushSent() {
    // Setting the flag makes onInfoWindowClick block repeated requests until an answer or the
    // timeout.
    pushSent = true;
    // After the window the presenter is told about the timeout even if showPushedUser already answered.
    new Handler().postDelayed(this::resetPushSent, 20000L);
    // If building or showing the snackbar fails, the exception is only printed.
    try {
      Snackbar sb = Snackbar.make(rootView, getString(R.string.fragment_map_location_by_push_sent), Snackbar.LENGTH_LONG);
      // 7000 ms replaces the length chosen by LENGTH_LONG.
      sb.setDuration(7000);
      sb.show();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs 20 seconds after showPushSent, tells the presenter about the timeout and lets requests
   * start again.
   */
  private void resetPushSent() {
    presenter.onPushTimeout();
    pushSent = false;
  }

  @Override
  public final void showPushedUser(final UserProfile user) {
    // The answer has arrived, so the flag is cleared and the camera moves to the user at zoom 17.
    pushSent = false;
    CameraUpdate location = CameraUpdateFactory.newLatLngZoom(user.getPosition(), 17.0F);
    GoogleMap.CancelableCallback callback = new GoogleMap.CancelableCallback() {
        @Override
        public final void onFinish() {
          // The marker is looked up 100 ms after the animation ends rather than at once.
          new Handler().postDelayed(() -> showPushUpdated(user), 100L);
        }

        // A cancelled animation shows neither the info window nor the snackbar.
        @Override
        public final void onCancel() {
        }

        private void showPushUpdated(UserProfile user) {
          Marker m = pointRenderer.getMarker(user);
          if (m != null) {
            m.showInfoWindow();
          }
          try {
            Snackbar sb = Snackbar.make(rootView, MapFragment.this.getString(R.string.fragment_map_location_by_push_updated, user.getName()), Snackbar.LENGTH_LONG);
            sb.setDuration(7000);
            sb.show();
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
    };
    // Without a map nothing happens, not even the snackbar, although pushSent was already cleared.
    if (map != null) {
      map.animateCamera(location, callback);
    }
  }

  @Override
  public final void showAlert(final MessageItem message) {
    // The dialog gets the message and a listener that turns each button into a presenter call or
    // an intent.
    final InfoDialog dialog = new InfoDialog();

    dialog.info = message;
    dialog.listener = new InfoDialog.InfoListener() {
        @Override
        public final void onLink(String url) {
          presenter.openLink(url);
        }

        @Override
        public final void onShare(String url) {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          startActivity(intent);
        }

        @Override
        public final void onAction() {
          // Action and positive buttons both open the subscription screen, with 0 and 1 telling
          // the presenter which one was pressed.
          presenter.openSubscription(0);
        }

        @Override
        public final void onPositive() {
          presenter.openSubscription(1);
        }

        // Composes a support mail whose body holds the message's user id, OS release, device model
        // and the app's country value.
        private void sendMail(MessageItem message, DialogInterface dialogInterface, int which) {
          String emailTo = getString(R.string.support_email);
          String emailSubject = getString(R.string.app_issue_mail_subject);

          String emailBody = getString(R.string.app_issue_mail_text,
                  message.userId, "1.1.5", Build.VERSION.RELEASE, Build.MODEL,
                  App.country);

          AppUtils.sendEmail(requireContext(), emailTo, emailSubject, emailBody);
        }

        @Override
        public final void onRated(String reason, int rating) {
          // A rating below 4, for example 3, asks before opening a complaint mail. A rating of 4
          // or more opens the reason string as a link.
          if (rating < 4) {
            new AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.fragment_map_send_negative_mail_are_you_sure))
            .setPositiveButton(R.string.fragment_map_send_negative_mail_ok, (dialogInterface, which) -> sendMail(message, dialogInterface, which))
            .setNegativeButton(R.string.fragment_map_send_negative_mail_cancel, this::dismissDialog)
            .create().show();
          }
          else {
            presenter.openLink(reason);
          }
        }

        private void dismissDialog(DialogInterface dialogInterface, int which) {
          dialogInterface.dismiss();
        }

        @Override
        public final void onNegative() {
          dialog.dismiss();
        }
      };
    dialog.show(getParentFragmentManager(), InfoDialog.TAG);
  }

  @Override
  public final void onInfoWindowClick(@NonNull Marker marker) {
    // Only friends act here: FriendLocation items, other item types and users who are not friends
    // are ignored.
    ClusterItem item = pointRenderer.getItem(marker);
    if (!(item instanceof FriendLocation))
    {
      if ((item instanceof UserProfile)) {
        UserProfile user = (UserProfile)item;
        if (user.isFriend()) {
          marker.hideInfoWindow();
          // While a request is still pending, a notice is shown and the presenter is not called.
          if (pushSent) {
            try {
              Snackbar sb = Snackbar.make(this.rootView, getString(R.string.fragment_map_location_by_push_is_not_available), Snackbar.LENGTH_LONG);
              sb.setDuration(7000);
              sb.show();
            }
            catch (Exception e) {
              e.printStackTrace();
            }
          }
          else {
            presenter.onUserSelected(user);
          }
        }
      }
    }
  }

  @Override
  public final int getTitleId() { return R.string.fragment_map_title; }

  @Override
  public final void setFriendsBarVisible(boolean visible) {
    // GONE also frees the strip's space, while VISIBLE restores it.
    this.friendsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  @Override
  public final void showLocation(Location location) {
    if (map != null) {
      if (location == null) {
        return;
      }
      LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
      if (myLocation == null) {
        BitmapDescriptor pin = BitmapDescriptorFactory.fromResource(R.drawable.ic_my_location);
        MarkerOptions marker = new MarkerOptions().position(latLng).icon(pin);
        myLocation = map.addMarker(marker);
        // With a stored marker, the camera already sits near the user at zoom 17, so it only pans
        // and keeps the user's zoom.
        if (lastLocation != null) {
          lastLocation.remove();
          lastLocation = null;
          CameraUpdate moveTo = CameraUpdateFactory.newLatLng(latLng);
          map.animateCamera(moveTo);
        }
        else {
          // With no stored marker the camera is still at its default, so it zooms to 17 as well.
          CameraUpdate moveTo = CameraUpdateFactory.newLatLngZoom(latLng, 17.0F);
          map.animateCamera(moveTo);
        }
      }
      else {
        myLocation.setPosition(latLng);
      }
    }
  }

  @Override
  public final void showEvents(List<Event> events) {
    // Works like showUsers but has no thumbnail strip, and it also clears users before adding
    // events.
    if (clusterMgr != null) {
      clusterMgr.clearItems();
    }

    if (map == null || map.getProjection().getVisibleRegion().latLngBounds == null) {
      return;
    }

    for (Event event : events) {
        clusterMgr.addItem(event);
    }

    if (clusterMgr != null) {
      clusterMgr.cluster();
    }
  }

  @Override
  public final void clearPlaces() {
    // Clears every item in the shared manager, friends as well as places.
    if (clusterMgr != null) {
      clusterMgr.clearItems();
    }
  }

  @Override
  public final void clearFriends() {
    // Clears every item in the shared manager, places as well as friends.
    if (clusterMgr != null) {
      clusterMgr.clearItems();
    }
  }

  private void zoomIn(Object object) throws Exception {
    if (map != null) {
      CameraUpdate zoomIn = CameraUpdateFactory.zoomIn();
      map.animateCamera(zoomIn);
    }
    // Clusters right after the animation starts; the camera-idle listener clusters again once it
    // stops.
    if (clusterMgr != null) {
      clusterMgr.cluster();
    }
  }

  private void zoomOut(Object object) throws Exception {
    if (map != null) {
      CameraUpdate zoomOut = CameraUpdateFactory.zoomOut();
      map.animateCamera(zoomOut);
    }
    if (clusterMgr != null) {
      clusterMgr.cluster();
    }
  }

  private void centerOnPosition(Object object) throws Exception {
    if (map == null) {
      return;
    }
    // The live marker is preferred over the stored one; the zoom is kept; without either marker
    // nothing happens.
    if (myLocation != null) {
      CameraUpdate moveTo = CameraUpdateFactory.newLatLng(myLocation.getPosition());
      map.animateCamera(moveTo);
    }
    else if (lastLocation != null) {
      CameraUpdate moveTo = CameraUpdateFactory.newLatLng(lastLocation.getPosition());
      map.animateCamera(moveTo);
    }
  }

  private void addPlace(Object object) throws Exception {
    // Uses the same marker priority as centering. A long press passes the pressed point instead.
    if (myLocation != null) {
      presenter.onLocationSelected(myLocation.getPosition());
    }
    else if (lastLocation != null) {
      presenter.onLocationSelected(lastLocation.getPosition());
    }
  }

  private void shareLocation(Object object) throws Exception {
    LatLng latLng;
    if (myLocation != null) {
      latLng = myLocation.getPosition();
    }
    else if (lastLocation != null) {
      latLng = lastLocation.getPosition();
    }
    else {
      return;
    }

    // The link carries profile id, URL-encoded name, latitude as x, longitude as y and a fixed
    // text. %f follows the default locale, so in a locale such as German 52.52 prints as
    // 52,520000, and the replace turns it back to 52.520000. Commas in the name are already %2C
    // and are not touched.
    String link = String.format("http://pointmap.example/showpoint.aspx?id=%s&name=%s&x=%f&y=%f&text=%s", Preferences.getProfileId(), 
            URLEncoder.encode(Preferences.getProfileName()), latLng.latitude, latLng.longitude, "Hello").replace(
            ",", ".");
    String text = getString(R.string.share_map_point, link);
    AppUtils.shareText(requireContext(), text);
  }

  private void inviteFriend(Object object) throws Exception {
    presenter.openInviteFriend();
  }

  private void findFriends(Object object) throws Exception {
    presenter.openSearch();
  }

  /**
   * Safe from a null clusterMgr because it is registered only in onMapReady, after clusterMgr is
   * created.
   */
  private void recluster() {
    clusterMgr.cluster();
  }

  /**
   * A long press offers two actions for the pressed point: creating an event there or sharing it
   * with the same link format as shareLocation.
   */
  private void showMapActions(LatLng latLng) {
    final ActionsWithMapDialog dialog = new ActionsWithMapDialog();
    dialog.listener = new ActionsWithMapDialog.ActionListener() {
        @Override
        public final void onAddEvent() {
          dialog.dismiss();
          presenter.onLocationSelected(latLng);
        }

        @Override
        public final void onShareMapPoint() {
          dialog.dismiss();
          String link = String.format("http://pointmap.example/showpoint.aspx?id=%s&name=%s&x=%f&y=%f&text=%s", Preferences.getProfileId(),
                  URLEncoder.encode(Preferences.getProfileName()), latLng.latitude, latLng.longitude, "hello").replace(
                  ",", ".");
          String text = MapFragment.this.getString(R.string.share_map_point, link);
          AppUtils.shareText(requireContext(), text);
        }
      };
    dialog.show(getParentFragmentManager(), ActionsWithMapDialog.TAG);
  }

  /**
   * These views are looked up in onCreateView and used until the view is destroyed.
   */
  private FrameLayout mapContainer;
  private ImageView zoomInButton;
  private ImageView zoomOutButton;
  private ImageView centerButton;
  private RecyclerView friendsRecyclerView;
  private ConstraintLayout friendsLayout;

}
