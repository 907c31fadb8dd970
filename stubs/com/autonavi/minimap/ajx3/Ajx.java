/*
 * Stand-in for the AJX engine's entry point (com.autonavi.minimap.ajx3.Ajx; a renderer and JS engine
 * that can't be had here). Plain: it keeps the module messages posted to AJX so the app's side can be
 * seen, and changes its base as the listener gives it, on the main thread.
 */
package com.autonavi.minimap.ajx3;

import android.os.Handler;
import android.os.Looper;

import com.autonavi.jni.ajx3.platform.ackor.AjxFileInfo;

import java.util.ArrayList;
import java.util.List;

public class Ajx {

    private static final Ajx INSTANCE = new Ajx();

    /** Each posted message as {module, json}, oldest first. */
    public final List<String[]> posted = new ArrayList<>();

    public static Ajx getInstance() {
        return INSTANCE;
    }

    /** Takes the listener's base as the current one, then tells it the base changed. */
    public void changeBaseAjx(OnBaseAjxChangeListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AjxFileInfo.current = listener.getBaseAjx();
            listener.onAjxChanged();
        });
    }

    public interface OnBaseAjxChangeListener {

        AjxFileInfo getBaseAjx();

        void onAjxChanged();
    }

    public synchronized void postModuleMessageToAjx(String module, String json) {
        posted.add(new String[]{module, json});
    }
}
