package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * Stand-in for the Baidu map SDK's IndoorRouteResult (the stand-in plans driving routes only).
 */
public class IndoorRouteResult extends SearchResult {
}
