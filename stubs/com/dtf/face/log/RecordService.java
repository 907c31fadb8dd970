/*
 * Stand-in for the face verification SDK (com.dtf.face.log.RecordService, outside code that can't be had here): records the SDK's events; flush writes them to the log.
 */
package com.dtf.face.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecordService {

    private static final RecordService INSTANCE = new RecordService();

    public static boolean NEED_FILE_LOG = false;

    /** Recorded and not yet flushed: level, event, then the key-value pairs. */
    public final List<String> events = new ArrayList<>();

    public static RecordService getInstance() {
        return INSTANCE;
    }

    public static String getStackTraceString(Throwable t) {
        return Log.getStackTraceString(t);
    }

    public synchronized void recordEvent(int level, String event, String... keyValues) {
        events.add(level + " " + event + " " + Arrays.toString(keyValues));
    }

    public synchronized void flush(boolean force) {
        for (String event : events) {
            Log.i("RecordService", event);
        }
        events.clear();
    }

    public void resetLogFilePath() {
    }
}
