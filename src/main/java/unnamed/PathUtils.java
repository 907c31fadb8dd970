package unnamed;

import java.io.File;

public class PathUtils {

    /** The folder a recording's files are kept in. */
    public static String getRecordDir(RecordContext context) {
        return new File(context.context.getFilesDir(), "record").getAbsolutePath();
    }
}
