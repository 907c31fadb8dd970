package unnamed;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * One group of bundles of an update answer; they take effect together.
 */
public class BundleGroup {

    public List<Bundle2> bundles = new ArrayList<>();

    public void addBundle(Bundle2 bundle) {
        bundles.add(bundle);
    }

    private static boolean skipped(Bundle2 bundle) {
        return bundle.errorCode == 4;
    }

    /** Every bundle is in place. */
    public boolean isReady() {
        for (Bundle2 bundle : bundles) {
            if (bundle.state != Bundle2.DONE && !skipped(bundle)) {
                return false;
            }
        }
        return true;
    }

    /** No bundle is still to be fetched, and none failed: a failed one is fetched again. */
    public boolean isFinished() {
        return isReady();
    }

    /** Failed and cancelled bundles are fetched again. */
    public void resume() {
        for (Bundle2 bundle : bundles) {
            bundle.cancelled = false;
            if (bundle.state == Bundle2.FAILED) {
                bundle.state = Bundle2.NEW;
            }
        }
    }

    public void cancel() {
        for (Bundle2 bundle : bundles) {
            bundle.cancel();
        }
    }

    /** The group as a JSON array of its bundles' JSON texts. */
    @Override
    public String toString() {
        JSONArray array = new JSONArray();
        for (Bundle2 bundle : bundles) {
            array.put(bundle.toString());
        }
        return array.toString();
    }
}
