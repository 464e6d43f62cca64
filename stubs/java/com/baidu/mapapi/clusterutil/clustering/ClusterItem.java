package com.baidu.mapapi.clusterutil.clustering;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map clusterutil's ClusterItem (as the app extends it: an id and an icon).
 */
public interface ClusterItem {
    LatLng getPosition();

    BitmapDescriptor getBitmapDescriptor();

    int getId();

    void setIcon(int iconResId);
}
