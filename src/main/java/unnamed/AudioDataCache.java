package unnamed;

import android.util.SparseArray;

import com.bailongma.android.record.api.bean.AudioData;

/**
 * Holds one AudioData per record handle.
 */
public class AudioDataCache {

    private static final AudioDataCache INSTANCE = new AudioDataCache();

    private final SparseArray<AudioData> audioData = new SparseArray<>();
    private int curHandle;

    public static AudioDataCache getInstance() {
        return INSTANCE;
    }

    /** A new handle, one past the last. */
    public synchronized int updateCurHandle() {
        return ++curHandle;
    }

    public synchronized void putAudioDataToSparseArray(int handle, AudioData data) {
        audioData.put(handle, data);
    }
}
