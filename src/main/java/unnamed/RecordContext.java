package unnamed;

import android.content.Context;

/**
 * The context of one audio recording: the app context it stores its files under and its config.
 */
public class RecordContext {

    public final Context context;
    private final RecordConfig config;

    public RecordContext(Context context, RecordConfig config) {
        this.context = context;
        this.config = config;
    }

    public RecordConfig getConfig() {
        return config;
    }

    public static class RecordConfig {

        public boolean logEnabled;

        public boolean isLogEnabled() {
            return logEnabled;
        }
    }
}
