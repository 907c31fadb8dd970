package unnamed;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * One group of bundles of an update answer; they take effect together.
 */
public class BundleGroup {

    public List<AjxBundle> bundles = new ArrayList<>();

    public void addBundle(AjxBundle bundle) {
        bundles.add(bundle);
    }

    private static boolean skipped(AjxBundle bundle) {
        return bundle.errorCode == 4;
    }

    /** Every bundle is in place. */
    public boolean isReady() {
        for (AjxBundle bundle : bundles) {
            if (bundle.state != AjxBundle.DONE && !skipped(bundle)) {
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
        for (AjxBundle bundle : bundles) {
            bundle.cancelled = false;
            if (bundle.state == AjxBundle.FAILED) {
                bundle.state = AjxBundle.NEW;
            }
        }
    }

    public void cancel() {
        for (AjxBundle bundle : bundles) {
            bundle.cancel();
        }
    }

    /** The group as a JSON array of its bundles' JSON texts. */
    @Override
    public String toString() {
        JSONArray array = new JSONArray();
        for (AjxBundle bundle : bundles) {
            array.put(bundle.toString());
        }
        return array.toString();
    }
}
