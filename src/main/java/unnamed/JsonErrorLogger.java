package unnamed;

import org.json.JSONException;

public class JsonErrorLogger {

    public static void logError(JSONException e) {
        ErrorLogger.logError(e);
    }
}
