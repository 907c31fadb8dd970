package unnamed;

import android.content.Context;

import org.json.JSONException;

import java.io.File;
import java.time.Instant;
import java.time.format.DateTimeParseException;

public class SpeechUtils {

    /** The speech SDK's working folder; created when missing. */
    public static String getWorkspace(Context context) {
        File dir = new File(context.getFilesDir(), "speech");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** Epoch ms of an ISO-8601 instant such as "2026-12-17T01:00:00Z". */
    public static long parseTimeMillis(String time) throws JSONException {
        try {
            return Instant.parse(time).toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new JSONException("bad time: " + time);
        }
    }
}
