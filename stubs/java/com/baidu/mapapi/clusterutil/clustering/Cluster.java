package com.baidu.mapapi.clusterutil.clustering;

/**
 * Stand-in for the Baidu map clusterutil's Cluster: a group of items drawn as one marker (the
 * stand-in ClusterManager draws each item on its own, so it makes none).
 */
public interface Cluster<T extends ClusterItem> {
}
