/*
 * Turns a rollback list and an update group, both JSON arrays whose elements are bundle JSON
 * texts, into one PatchPair per rolled-back item, in rollback order; resolve is the only method
 * and it keeps no state.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Pairs each rolled-back bundle (a server bundle item) with its patch to roll back to and the
 * patch of the same name in the update's first group.
 */
public class BundleResolver {

    public static List<PatchPair> resolve(Context context, String rollbackBundles, String groupBundles)
            throws JSONException {
        List<PatchPair> pairs = new ArrayList<>();
        JSONArray rollback = new JSONArray(rollbackBundles);
        // An empty group text leaves every newPatch null.
        JSONArray group = TextUtils.isEmpty(groupBundles) ? new JSONArray() : new JSONArray(groupBundles);
        for (int i = 0; i < rollback.length(); i++) {
            String item = rollback.getString(i);
            PatchPair pair = new PatchPair();
            pair.bundleName = new JSONObject(item).optString("name");
            AjxBundle current = new AjxBundle(context, item, false);
            // An item that doesn't make a valid AjxBundle still gets a pair, with currentPatch
            // null.
            pair.currentPatch = current.isValid() ? current : null;
            for (int j = 0; j < group.length(); j++) {
                String offered = group.getString(j);
                JSONObject o = new JSONObject(offered);
                // There is no break, so when the group repeats a name the last match wins.
                if (pair.bundleName.equals(o.optString("name"))) {
                    pair.newPatch = new AjxBundle(context, offered, o.optBoolean("forced"));
                }
            }
            pairs.add(pair);
        }
        return pairs;
    }
}
