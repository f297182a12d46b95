package find.my.friends.map;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;

/** Tells which item a map marker shows. */
public interface MarkerItemSource {

    ClusterItem getItem(Marker marker);
}
