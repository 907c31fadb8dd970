/*
 * Keeps each diff bundle's download state in a name-keyed map plus an ordered name list, and turns
 * the map into one JSON object and back; the instance methods act only on the map and list passed
 * in, not on the instance's own fields.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The saved download state of a diff bundle: 1 downloading, 2 installed, -1 failed, 0 new.
 */
public class BundleState {

    public int state;
    public String bundleName;

    public BundleState() {
    }

    /** The state of a server bundle item, new. */
    public BundleState(String itemJson) throws JSONException {
        // Only the item's name is read; state stays at its default 0.
        bundleName = new JSONObject(itemJson).getString("name");
    }

    /** The states as a JSON object, name to state. */
    public String serialize(HashMap<String, BundleState> states) {
        JSONObject object = new JSONObject();
        try {
            // The object's key order follows the map, not the names list.
            for (BundleState s : states.values()) {
                object.put(s.bundleName, s.state);
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
        return object.toString();
    }

    public void restoreFrom(String text, HashMap<String, BundleState> states, List<String> names) throws JSONException {
        JSONObject object = new JSONObject(text);
        // A name already in names is appended again while its map entry is replaced; a non-integer
        // value throws JSONException.
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            BundleState s = new BundleState();
            s.bundleName = it.next();
            s.state = object.getInt(s.bundleName);
            states.put(s.bundleName, s);
            names.add(s.bundleName);
        }
    }

    public void addFrom(String itemJson, HashMap<String, BundleState> states, List<String> names) throws JSONException {
        BundleState s = new BundleState(itemJson);
        states.put(s.bundleName, s);
        names.add(s.bundleName);
    }
}
