package com.d.a;

import android.content.Context;

/**
 * Stand-in for the analytics SDK's page tracker (obfuscated name kept as the app calls it).
 * It only counts the pages resumed and paused; nothing is sent anywhere.
 */
public class b {
    private static int resumed;

    // page resumed
    public static void b(Context context) {
        resumed++;
    }

    // page paused
    public static void a(Context context) {
        resumed--;
    }
}
