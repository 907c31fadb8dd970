package unnamed;

import com.dtf.face.config.CustomUIConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The custom UI texts of a face verification, per type and key: the message for the key, kept
 * until reset.
 */
public class CustomUiConfigs {

    private static final Map<String, CustomUIConfig> configs = new HashMap<>();

    public static synchronized void reset() {
        configs.clear();
    }

    public static synchronized CustomUIConfig getConfig(int type, String key) {
        return configs.computeIfAbsent(type + "|" + key,
                k -> new CustomUIConfig(FaceVerifyManager.getInstance().resolveErrorMessage(key)));
    }
}
