package unnamed;

/**
 * The AJX update flow's switches, from the local config.
 */
public class FeatureFlags {

    public static class CheckConfig {
        /** The shortest time between two throttled update checks. */
        public long intervalMs;
    }

    private static String value(String key) {
        return AppConfig.INSTANCE.getLocalConfig().getConfig().getValue(key);
    }

    /** Publish order tracking. */
    public static boolean isEnabled() {
        return Boolean.parseBoolean(value("ajxPublishTrack"));
    }

    public static boolean isPublishIdCheckEnabled() {
        return Boolean.parseBoolean(value("publishIdCheck"));
    }

    public static boolean isRollbackEnabled() {
        return Boolean.parseBoolean(value("rollback"));
    }

    public static boolean isSameIdCheckEnabled() {
        return Boolean.parseBoolean(value("sameIdCheck"));
    }

    public static CheckConfig getCheckConfig() {
        CheckConfig config = new CheckConfig();
        String interval = value("checkIntervalMs");
        config.intervalMs = interval == null ? 0 : Long.parseLong(interval);
        return config;
    }
}
