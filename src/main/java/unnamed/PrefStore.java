package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the full (classic) update flow keeps, in the "ajx_pref" preferences.
 */
public class PrefStore {

    private static final String VERSION_CODE = "engine_version_code";
    private static final String VERSION_NAME = "engine_version_name";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ajx_pref", Context.MODE_PRIVATE);
    }

    private static String get(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    private static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /** The last full response handled. */
    public static void saveResponse(Context context, String response) {
        put(context, "response", response);
    }

    public static String readResponse(Context context) {
        return get(context, "response");
    }

    public static void saveGroups(Context context, String groups) {
        put(context, "groups", groups);
    }

    public static String readGroups(Context context) {
        return get(context, "groups");
    }

    /** The saved full-update groups, which a throttled check restores. */
    public static String getBaseDiffCache(Context context) {
        return readGroups(context);
    }

    /**
     * The engine version of the bundle list, such as "v0011"; the app version the list is stored
     * for goes with it.
     */
    public static void setEngineVersion(Context context, String version) {
        put(context, "engine_version", version);
        setEngineVersionCode(context, getAppVersionCode());
        setEngineVersionName(context, getAppVersionName());
    }

    public static void setBundleNames(Context context, String names) {
        put(context, "bundle_names", names);
    }

    public static String getBundleNames(Context context) {
        return get(context, "bundle_names");
    }

    public static void setBundleInfo(Context context, String info) {
        put(context, "bundle_info", info);
    }

    public static String getBundleInfo(Context context) {
        return get(context, "bundle_info");
    }

    public static void setEngineName(Context context, String name) {
        put(context, "engine_name", name);
    }

    public static void setEngineInfo(Context context, String info) {
        put(context, "engine_info", info);
    }

    /** The app version code the lists were stored for; throws ClassCastException on a legacy text value. */
    public static int getEngineVersionCode(Context context) {
        return prefs(context).getInt(VERSION_CODE, 0);
    }

    /** The legacy text form of the same value. */
    public static String getEngineVersionString(Context context) {
        return prefs(context).getString(VERSION_CODE, "0");
    }

    public static void setEngineVersionCode(Context context, int code) {
        prefs(context).edit().putInt(VERSION_CODE, code).apply();
    }

    public static void setEngineVersionName(Context context, String name) {
        put(context, VERSION_NAME, name);
    }

    public static String getEngineVersionName(Context context) {
        return get(context, VERSION_NAME);
    }

    public static int getAppVersionCode() {
        return EngineVersionProvider.getVersionCode();
    }

    public static String getAppVersionName() {
        return EngineVersionProvider.getVersionName();
    }
}
