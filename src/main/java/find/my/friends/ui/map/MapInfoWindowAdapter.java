package find.my.friends.ui.map;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;

import find.my.friends.App;
import find.my.friends.R;
import find.my.friends.data.FriendLocation;
import find.my.friends.data.UserProfile;
import find.my.friends.map.MarkerItemSource;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Builds a custom info window for a map marker, using the marker item source to find the cluster
 * item behind the marker and choosing a layout by that item's type. A user shows a name, and a
 * friend also shows an update time and a click hint; a friend location shows a name and a time.
 * Any other item gets null, and getInfoContents also returns null, so the map then uses its
 * default window.
 */
public final class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private MarkerItemSource dataSource;

    /**
     * Keeps the adapter from being built without a data source.
     */
    private MapInfoWindowAdapter() {
    }

    public MapInfoWindowAdapter(MarkerItemSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public View getInfoWindow(@NonNull Marker marker) {
        // Inflating through a ContextThemeWrapper applies MapInfoWindowTheme to the window
        // layouts.
        LayoutInflater inflater = (LayoutInflater) new ContextThemeWrapper(App.getInstance(), R.style.MapInfoWindowTheme).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ClusterItem place = dataSource.getItem(marker);

        TextView nameTextView, dateTextView;
        View v;
        if (place instanceof UserProfile) {
            // Inflated with no parent because the map hosts the returned view itself.
            v = inflater.inflate(R.layout.item_map_info_window_user, null);
            nameTextView = v.findViewById(R.id.item_user_name_text_view);
            dateTextView = v.findViewById(R.id.item_user_last_update_text_view);
            TextView clickTextView = v.findViewById(R.id.item_user_click_to_update_text_view);
            UserProfile item = (UserProfile) place;
            nameTextView.setText(item.getName());
            // A non-friend returns early with just the name, and the date and click hint are
            // hidden.
            if (!item.isFriend()) {
                dateTextView.setVisibility(View.GONE);
                clickTextView.setVisibility(View.GONE);
                return v;
            } else {
                dateTextView.setVisibility(View.VISIBLE);
                clickTextView.setVisibility(View.VISIBLE);
            }

            dateTextView.setText(v.getContext().getString(R.string.item_map_info_window_user_updated_time, item.getRelativeLastTime()));
        } else if (place instanceof FriendLocation) {
            v = inflater.inflate(R.layout.item_map_info_window_event, null);
            nameTextView = v.findViewById(R.id.item_event_name_text_view);
            dateTextView = v.findViewById(R.id.item_event_date_text_view);
            FriendLocation item = (FriendLocation) place;
            nameTextView.setText(item.name);
            // Stays empty when the location has no timestamp, which leaves the date view blank.
            CharSequence s = "";
            if (item.timestamp != null) {
                Calendar c = Calendar.getInstance();
                c.setTime(item.timestamp);

                SimpleDateFormat format = new SimpleDateFormat("HH:mm dd.MM.yyyy");
                if (item.timestamp != null) {
                    long eventTime = item.timestamp.getTime();
                    long now = System.currentTimeMillis();
                    // Future times are shown relative to now, with a minimum resolution of one
                    // second. Past or current times are shown in HH:mm dd.MM.yyyy form.
                    if (eventTime > now) {
                        s = DateUtils.getRelativeTimeSpanString(eventTime, now, DateUtils.SECOND_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NUMERIC_DATE);
                    } else {
                        // Formatted with the pattern above, hour and minute first, then day, month
                        // and year.
                        s = format.format(c.getTime());
                    }
                }
            }
            dateTextView.setText(s);
        } else
            return null;

        return v;
    }

    @Override
    public View getInfoContents(@NonNull Marker marker) {
        return null;
    }
}
