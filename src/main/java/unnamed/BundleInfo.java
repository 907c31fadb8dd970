package unnamed;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What is known of one AJX bundle: its base file or effect folder (effectDir), the patches added
 * on top of it in order, and how often it is checked for updates.
 */
public class BundleInfo {

    public static class Patch {
        public final String name;
        /** The patch file; "" for one placed in the bundle folder under its name. */
        public final String path;

        Patch(String name, String path) {
            this.name = name;
            this.path = path;
        }
    }

    public String bundleName;
    public String effectDir;
    public String env;
    public String targetType = "";
    /** Seconds between checks; below 0 never due, 0 always due. */
    public long checkInterval = -1;
    public long lastCheckTime;
    public final List<Patch> patches = new ArrayList<>();

    public BundleInfo(String bundleName, String effectDir, String env) {
        this.bundleName = bundleName;
        this.effectDir = effectDir;
        this.env = env;
    }

    public void addPatch(String patchName, String patchPath) {
        removePatch(patchName);
        patches.add(new Patch(patchName, patchPath == null ? "" : patchPath));
    }

    /** A patch file placed in the bundle folder; type 0 is the only one used. */
    public void addPatch(String fileName, int type) {
        addPatch(fileName, "");
    }

    public void removePatch(String patchName) {
        patches.removeIf(p -> p.name.equals(patchName));
    }

    /** The bundle starts over from its base: its folder is deleted and its patches forgotten. */
    public void clearFiles(String rootDir) {
        FileDeleter.deleteFile(new File(rootDir, bundleName));
        patches.clear();
    }

    /** Deletes the files in the bundle folder that are no recorded patch. */
    public void removeFiles(String rootDir) {
        File[] files = new File(rootDir, bundleName).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            boolean recorded = false;
            for (Patch patch : patches) {
                recorded |= patch.name.equals(file.getName()) || file.getAbsolutePath().equals(patch.path);
            }
            if (!recorded) {
                FileDeleter.deleteFile(file);
            }
        }
    }

    /** A bundle with neither a base nor a patch has nothing left to load. */
    public boolean isExpired() {
        return patches.isEmpty() && TextUtils.isEmpty(effectDir);
    }

    public void reset() {
        patches.clear();
        lastCheckTime = 0;
    }

    /** The file in effect: the last patch, else the base. */
    public String getCurrentVersion() {
        return patches.isEmpty() ? effectDir : patches.get(patches.size() - 1).name;
    }

    public String getBaseVersion() {
        return effectDir;
    }

    JSONObject toJson() throws JSONException {
        JSONArray patchArray = new JSONArray();
        for (Patch patch : patches) {
            patchArray.put(new JSONObject().put("name", patch.name).put("path", patch.path));
        }
        return new JSONObject().put("bundleName", bundleName).put("effectDir", effectDir).put("env", env)
                .put("targetType", targetType).put("checkInterval", checkInterval)
                .put("lastCheckTime", lastCheckTime).put("patches", patchArray);
    }

    /** The named bundles' info as a JSON array, in the order of names. */
    public static String serialize(List<String> names, HashMap<String, BundleInfo> infos) {
        JSONArray array = new JSONArray();
        try {
            for (String name : names) {
                BundleInfo info = infos.get(name);
                if (info != null) {
                    array.put(info.toJson());
                }
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
        return array.toString();
    }

    /** Puts each bundle of the serialized text into infos, replacing entries of the same name. */
    public static void deserialize(String text, HashMap<String, BundleInfo> infos) {
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                BundleInfo info = new BundleInfo(o.getString("bundleName"), o.optString("effectDir"), o.optString("env"));
                info.targetType = o.optString("targetType");
                info.checkInterval = o.optLong("checkInterval", -1);
                info.lastCheckTime = o.optLong("lastCheckTime");
                JSONArray patchArray = o.optJSONArray("patches");
                for (int j = 0; patchArray != null && j < patchArray.length(); j++) {
                    JSONObject p = patchArray.getJSONObject(j);
                    info.patches.add(new Patch(p.getString("name"), p.optString("path")));
                }
                infos.put(info.bundleName, info);
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
    }
}
