package unnamed;

import com.bailongma.android.alc.api.IAlcService;

/**
 * Reports the outcome of a request to the log collection.
 */
public class StatsReporter {

    private static final StatsReporter INSTANCE = new StatsReporter();

    public static StatsReporter getInstance() {
        return INSTANCE;
    }

    public void report(String key, int code, String msg) {
        ServiceLocator.getService(IAlcService.class).addALCPerformance("stats", key, code + " " + msg);
    }
}
