package unnamed;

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
}
