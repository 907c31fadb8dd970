package unnamed;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks on the AJX bundle folders and their bundle_info.json, and their text files.
 */
public class BundleChecker {

    public static boolean hasEngineDir(String dir) {
        return new File(dir).isDirectory();
    }

    public static boolean isEngineDirEmpty(String dir) {
        String[] files = new File(dir).list();
        return files == null || files.length == 0;
    }

    /**
     * An engine folder is valid when its bundle_info.json lists bundles, or when an update left
     * its engineBundleInfo.json there with bundles.
     */
    public static boolean isEngineValid(String dir) {
        String engineInfo = readFileText(dir + "/engineBundleInfo.json");
        return !readBundleList(dir).isEmpty() || isValidJson(engineInfo) && engineInfo.contains("bundleName");
    }

    public static boolean isValidFile(String dir) {
        return isEngineValid(dir);
    }

    /** An engine stored under another app version must be fetched again. */
    public static boolean isNeedUpdate(String engineName) {
        return !TextUtils.isEmpty(engineName) && !engineName.equals(EngineVersionProvider.getVersionName());
    }

    public static boolean isDiffPatch(AjxBundle bundle) {
        return bundle.patchType == 1;
    }

    public static boolean isValidJson(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            new JSONArray(text);
            return true;
        } catch (JSONException e) {
            try {
                new JSONObject(text);
                return true;
            } catch (JSONException e2) {
                return false;
            }
        }
    }

    /** The names of the bundles in dir/bundle_info.json; empty when it is missing or broken. */
    public static List<String> readBundleList(String dir) {
        List<String> names = new ArrayList<>();
        String text = readFileText(dir + "/bundle_info.json");
        if (TextUtils.isEmpty(text)) {
            return names;
        }
        try {
            JSONObject info = new JSONObject(text);
            JSONArray bundles = new JSONArray(info.getString("bundles"));
            for (int i = 0; i < bundles.length(); i++) {
                names.add(new JSONObject(bundles.getString(i)).optString("name"));
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
        return names;
    }

    /** The file's text; null when it can't be read. */
    public static String readFileText(String path) {
        try {
            return TextFileUtil.readText(path);
        } catch (IOException e) {
            return null;
        }
    }

    public static void writeFileText(String content, String path) {
        File file = new File(path);
        try {
            FileDeleter.makeDir(file.getParentFile());
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            ErrorLogger.logError(e);
        }
    }

    public static void writeText(String content, String path) {
        writeFileText(content, path);
    }
}
