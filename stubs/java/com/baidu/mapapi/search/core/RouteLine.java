package com.baidu.mapapi.search.core;

/**
 * Stand-in for the Baidu map SDK's RouteLine: a route from its starting node to its terminal node.
 */
public class RouteLine {
    private final RouteNode starting;
    private final RouteNode terminal;

    public RouteLine(RouteNode starting, RouteNode terminal) {
        this.starting = starting;
        this.terminal = terminal;
    }

    public RouteNode getStarting() {
        return starting;
    }

    public RouteNode getTerminal() {
        return terminal;
    }
}
