package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the one-app and diff update flow keeps, in the "ajx_cache" preferences.
 */
public class CacheStore {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ajx_cache", Context.MODE_PRIVATE);
    }

    private static String get(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    private static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    private static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void saveStatus(int key, Context context, int value) {
        putInt(context, "status_" + key, value);
    }

    public static void setState(int key, Context context, int value) {
        putInt(context, "state_" + key, value);
    }

    public static int getIntFlag(int key, Context context) {
        return prefs(context).getInt("int_flag_" + key, 0);
    }

    public static void setIntFlag(int key, Context context, int value) {
        putInt(context, "int_flag_" + key, value);
    }

    /** The states of the diff bundles, per app version. */
    public static void writeBundleStates(Context context, String version, String states) {
        put(context, "bundle_states_" + version, states);
    }

    public static String readBundleStates(Context context, String version) {
        return get(context, "bundle_states_" + version);
    }

    /** The last diff response handled. */
    public static void saveResponse(Context context, String response) {
        put(context, "last_response", response);
    }

    public static String readResponse(Context context) {
        return get(context, "last_response");
    }

    public static void writeGroups(Context context, String groups) {
        put(context, "groups", groups);
    }

    public static String readGroups(Context context) {
        return get(context, "groups");
    }

    /** The saved diff groups, which a request restores first. */
    public static String getBaseDiffCache(Context context) {
        return readGroups(context);
    }

    public static void saveBundleName(Context context, String name) {
        put(context, "bundle_name", name);
    }

    /** The engine version of the engine lists; the app version it is stored for goes with it. */
    public static void setEngineVersion(Context context, String version) {
        put(context, "engine_version", version);
        PrefStore.setEngineVersionCode(context, PrefStore.getAppVersionCode());
        PrefStore.setEngineVersionName(context, PrefStore.getAppVersionName());
    }

    public static String getEngineVersion(Context context) {
        return get(context, "engine_version");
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

    public static void setEngineBundleInfo(Context context, String info) {
        put(context, "engine_bundle_info", info);
    }

    public static String getEngineBundleInfo(Context context) {
        return get(context, "engine_bundle_info");
    }

    /** The stored engine bundle info, cleared when the app version changes. */
    public static void setEngineInfo(Context context, String info) {
        setEngineBundleInfo(context, info);
    }

    public static void setEngineName(Context context, String name) {
        put(context, "engine_name_" + AppConfig.INSTANCE.getTenantId(), name);
    }

    public static String getTenantEngineName(Context context, String tenantId) {
        return get(context, "engine_name_" + tenantId);
    }

    public static void setSwitchFlag(Context context, boolean value) {
        prefs(context).edit().putBoolean("switch_flag", value).apply();
    }

    public static boolean getSwitchFlag(Context context) {
        return prefs(context).getBoolean("switch_flag", false);
    }
}
