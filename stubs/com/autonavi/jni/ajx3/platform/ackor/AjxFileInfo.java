/*
 * Stand-in for the AJX engine's file table (a native engine that can't be had here). It keeps the
 * base it was given (the asset or engine folder, the bundle folder and the base info: a JSON array
 * of {bundleName, effectDir, patches: [{name, path}]}), reads a file by its path:// name from the
 * current base, takes patch files and tells which file of a bundle it loaded.
 */
package com.autonavi.jni.ajx3.platform.ackor;

import android.app.Application;

import com.bailongma.global.AMapAppGlobal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class AjxFileInfo {

    public static final int FILE_INIT_MODE = 1;
    public static int initMode;

    /** The base in effect, set when the engine changes its base. */
    public static AjxFileInfo current;

    final String assetDir;
    final String bundleDirPath;
    final Map<String, JSONObject> base = new HashMap<>();
    final Map<String, String> loaded = new HashMap<>();

    public AjxFileInfo(String assetDir, String bundleDirPath, String baseInfo) {
        this.assetDir = assetDir;
        this.bundleDirPath = bundleDirPath;
        try {
            JSONArray bundles = new JSONArray(baseInfo);
            for (int i = 0; i < bundles.length(); i++) {
                JSONObject bundle = bundles.getJSONObject(i);
                base.put(bundle.getString("bundleName"), bundle);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad base info", e);
        }
    }

    private static Parcel answer(boolean value) {
        Parcel parcel = new Parcel();
        parcel.writeBoolean(value);
        return parcel;
    }

    /** The bytes of path://bundle/inner/path from the bundle's folder in the base; empty when missing. */
    public static byte[] getFileDataByPath(String path) {
        String rest = path.substring("path://".length());
        int slash = rest.indexOf('/');
        JSONObject bundle = current == null ? null : current.base.get(rest.substring(0, slash));
        if (bundle == null) {
            return new byte[0];
        }
        String file = current.assetDir + "/" + bundle.optString("effectDir") + "/" + rest.substring(slash + 1);
        try {
            if (file.startsWith("/")) {
                return Files.readAllBytes(new File(file).toPath());
            }
            Application app = AMapAppGlobal.getApplication();
            try (InputStream in = app.getAssets().open(file)) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /** Takes a patch file that lies in the bundle folder; true when it was taken. */
    public static Parcel addPatch(String bundleName, String fileName) {
        boolean taken = current != null
                && new File(current.bundleDirPath + "/" + bundleName, fileName).isFile();
        if (taken) {
            current.loaded.put(bundleName, fileName);
        }
        return answer(taken);
    }

    /** Takes the patch list the base gives the bundle; true when the base knows the bundle. */
    public static Parcel addPatchList(String name) {
        JSONObject bundle = current == null ? null : current.base.get(name);
        if (bundle != null) {
            JSONArray patches = bundle.optJSONArray("patches");
            if (patches != null && patches.length() > 0) {
                current.loaded.put(name, patches.optJSONObject(patches.length() - 1).optString("name"));
            }
        }
        return answer(bundle != null);
    }

    /**
     * The file of the bundle that is loaded: its last patch taken, else the last patch its base
     * info lists, else its base file; "" when unknown.
     */
    public static String getLoadedDiffAjxFileVersion(String name) {
        if (current == null) {
            return "";
        }
        String patch = current.loaded.get(name);
        if (patch != null) {
            return patch;
        }
        JSONObject bundle = current.base.get(name);
        JSONArray patches = bundle == null ? null : bundle.optJSONArray("patches");
        if (patches != null && patches.length() > 0) {
            return patches.optJSONObject(patches.length() - 1).optString("name");
        }
        return bundle == null ? "" : bundle.optString("effectDir");
    }
}
