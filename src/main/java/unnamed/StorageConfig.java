package unnamed;

import java.io.File;

/**
 * Where the app keeps the files it stores.
 */
public class StorageConfig {

    private static final StorageConfig INSTANCE = new StorageConfig();

    public static StorageConfig getInstance() {
        return INSTANCE;
    }

    /** The folder files received over a socket are saved in; created when missing. */
    public File getReceiveDir() {
        File dir = new File(AppContextHolder.getInstance().getContext().getFilesDir(), "receive");
        dir.mkdirs();
        return dir;
    }

    /** What a socket transfer reports to its owner. */
    public interface SocketListener {

        /** 8: connected; 5: failed, with the error. */
        void onStateChanged(int state, String msg);

        /** The saved file's path; "" when what arrived was too small to be a file. */
        void onFileReceived(String path);
    }
}
