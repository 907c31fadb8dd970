/*
 * Stand-in for the AJX SDK's status bar utility (outside code): the status bar height from the
 * system's dimen, and light mode on a dialog's window.
 */
package com.autonavi.minimap.ajx3.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

public class ImmersiveStatusBarUtil {

    private static boolean supported;

    public static void updateSupportFlag(boolean support) {
        supported = support;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }

    /** Colours the status bar and gives it dark icons, when the immersive status bar is supported. */
    public static void setStatusBarLightMode(Dialog dialog, int color) {
        Window window = dialog.getWindow();
        if (!supported || window == null) {
            return;
        }
        window.setStatusBarColor(color);
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
