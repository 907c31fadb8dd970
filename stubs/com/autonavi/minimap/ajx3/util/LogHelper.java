/*
 * Stand-in for the AJX SDK's log helper (outside code): Android's debug log.
 */
package com.autonavi.minimap.ajx3.util;

import android.util.Log;

public class LogHelper {

    public static void d(String msg) {
        Log.d("Ajx", msg);
    }
}
