package unnamed;

import android.preference.PreferenceManager;

import com.bailongma.android.localstorage.api.interfaces.ILocalStorage;

import org.json.JSONObject;

import java.io.InputStream;

/**
 * The app's configuration, read from the settings asset app_config.json.
 */
public class AppConfig {

    public static final AppConfig INSTANCE = new AppConfig();
    static final String ASSET = "app_config.json";

    private JSONObject settings;

    synchronized JSONObject settings() {
        if (settings == null) {
            try (InputStream in = AppContextHolder.getInstance().getContext().getAssets().open(ASSET)) {
                settings = new JSONObject(StreamUtils.readString(in));
            } catch (Exception e) {
                throw new IllegalStateException("cannot read " + ASSET, e);
            }
        }
        return settings;
    }

    public String getTenantId() {
        return settings().optString("tenantId");
    }

    public String getAppId() {
        return settings().optString("appId");
    }

    public String getAppTag() {
        return settings().optString("appTag");
    }

    /** Bundles are read from the shipped assets and updated by diff. */
    public boolean isAjxDiffMode() {
        return settings().optBoolean("ajxDiffMode");
    }

    /** Each tenant keeps its own engine bundle info. */
    public boolean isTenantEnabled() {
        return settings().optBoolean("tenantEnabled");
    }

    /** The one-app mode: the local config's "isOneApp". */
    public boolean isOneApp() {
        return Boolean.parseBoolean(getLocalConfig().getConfig().getValue("isOneApp"));
    }

    public boolean isOneAppEnabled() {
        return isOneApp();
    }

    /** "1" when the one-app update is forced by the settings; null otherwise. */
    public String getForceOneAppFlag() {
        return settings().optBoolean("forceOneApp") ? "1" : null;
    }

    public String getAppVersion() {
        return EngineVersionProvider.getVersionName();
    }

    /** The app's storage, its default SharedPreferences. */
    public ILocalStorage getStorage() {
        return new LocalStorage(PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getInstance().getContext()));
    }

    /** The eid the one-app config stored. */
    public String getHeaderEid() {
        return getStorage().getString("eid", "");
    }

    /** The local config: the "config" values of the settings. */
    public LocalConfig getLocalConfig() {
        return new LocalConfig(settings().optJSONObject("config"));
    }

    public static class LocalConfig {
        private final Config config;

        LocalConfig(JSONObject values) {
            config = new Config(values == null ? new JSONObject() : values);
        }

        public Config getConfig() {
            return config;
        }
    }

    public static class Config {
        private final JSONObject values;

        Config(JSONObject values) {
            this.values = values;
        }

        /** The value under key as text; null when missing. */
        public String getValue(String key) {
            return values.has(key) ? values.optString(key) : null;
        }
    }
}
