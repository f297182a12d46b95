/* Stand-in for android-maps-utils' ClusterRenderer (the library is not on this class path): draws what the
 * ClusterManager clustered. */
package com.google.maps.android.clustering.view;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Set;

public interface ClusterRenderer<T extends ClusterItem> {

    void onClustersChanged(Set<? extends Cluster<T>> clusters);

    /** Takes this renderer's markers off the map (when another renderer replaces it). */
    void onRemove();
}
