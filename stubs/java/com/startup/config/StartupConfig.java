package com.startup.config;

/**
 * Stand-in for the start-up configuration SDK: it keeps the enabled flag the application sets.
 */
public class StartupConfig {
    private static boolean enabled;

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
