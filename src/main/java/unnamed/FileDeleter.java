package unnamed;

import com.autonavi.utils.io.FileUtil;

import java.io.File;
import java.io.IOException;

/**
 * Creates and deletes the app's files.
 */
public class FileDeleter {

    /** Creates the file if it is missing. */
    public static void createNewFile(File file) throws IOException {
        file.createNewFile();
    }

    public static void delete(File file) {
        deleteFile(file);
    }

    /** Deletes a file, or a folder with what it holds. */
    public static void deleteFile(File file) {
        if (file.isDirectory()) {
            FileUtil.deleteFolder(file);
        } else {
            file.delete();
        }
    }

    public static void makeDir(File dir) throws IOException {
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("cannot create " + dir);
        }
    }
}
