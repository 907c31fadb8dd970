package unnamed;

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
