package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The speech module's app facts, and the encoding its cached answers are stored in.
 */
public class AppInfo {

    private static final AppInfo INSTANCE = new AppInfo();

    public static AppInfo getInstance() {
        return INSTANCE;
    }

    public String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public String decode(String encoded) {
        return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /** The speech app key, from the app's settings. */
    public String getAppKey() {
        return AppConfig.INSTANCE.getLocalConfig().getConfig().getValue("speechAppKey");
    }

    public String getDeviceId() {
        return DeviceIdProvider.getDeviceId();
    }
}
