package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's UiSettings: the stand-in map has no tilt or rotate gestures.
 */
public class UiSettings {
    public void setOverlookingGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
