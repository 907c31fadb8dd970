/*
 * Collects AMR audio chunks from a recorder, passes every chunk to the registered audio tasks, and
 * appends encrypted segments to a temp file through a background worker. onAmrFeed counts fed
 * bytes and, each time the count would pass 8000, queues the segment consumer's current segment
 * data. The thread started by start() takes queued frames one at a time through writeNextFrame,
 * encrypts them and appends them to the RandomAccessFile. start() must run before feeding, because
 * onAmrFeed drops data while not running. stop() drains the queue on the caller's thread,
 * interrupts the worker, closes the file and stops every task.
 */
package unnamed;

import androidx.collection.ArrayMap;

import com.autonavi.business.jni.AppServer;
import com.autonavi.utils.io.IOUtil;
import com.bailongma.android.alc.api.IAlcService;
import com.bailongma.android.record.api.AmrSupporter;
import com.bailongma.android.record.api.IAudioRecordTask;
import com.bailongma.android.record.api.bean.AudioData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class AmrFileConsumer implements Runnable, AmrSupporter.AmrConsumer, AmrSupporter.OnOffSwitcher {

    // 尚未写入文件的 frames，FIFO 结构
    public final LinkedBlockingQueue<byte[]> pendingFrames;
    /**
     * Used only to locate the record directory for temp files.
     */
    public RecordContext context;
    /**
     * Volatile so the worker loop sees stop()'s write; it also gates onAmrFeed and decides whether
     * writeNextFrame blocks.
     */
    public volatile boolean running;
    /**
     * Supplies the segment data queued whenever the 8000-byte count overflows; while null, nothing
     * is queued.
     */
    public AmrSupporter.AjxConsumer segmentConsumer;
    public Thread workerThread;
    /**
     * Opened in "rws" mode, so each write reaches storage synchronously; this class only replaces
     * or closes it while holding this object's monitor.
     */
    public RandomAccessFile outputFile;
    /**
     * Counts bytes fed since the last segment boundary, not bytes written to the file.
     */
    public int bytesWritten;
    /**
     * Copy-on-write, so the loops that remove a task while iterating walk a snapshot and do not
     * fail.
     */
    public List<IAudioRecordTask> tasks;

    public AmrFileConsumer(RecordContext context) {
        this.context = context;
        // The no-argument queue is effectively unbounded, so put in enqueueFrame does not wait for
        // space.
        pendingFrames = new LinkedBlockingQueue<>();
        tasks = new CopyOnWriteArrayList<>();
    }

    public static String getTempDir(RecordContext context) {
        return PathUtils.getRecordDir(context) + File.separator + "temp";
    }

    /**
     * A null input stays null, which writeNextFrame reads as nothing to write.
     */
    public static byte[] encryptBytes(byte[] data) {
        if (data == null) {
            return null;
        }

        return AppServer.encryptBytes(data);
    }

    /**
     * While running, blocks until a frame is available; after stop it takes a queued frame without
     * waiting, so a frame the worker took first leaves nothing to write. An interrupt while waiting
     * ends the run loop.
     */
    public final void writeNextFrame() throws InterruptedException {
        // poll returns null on an empty queue, and the null then skips the write.
        byte[] tempData = running ? pendingFrames.take() : pendingFrames.poll();
        // The lock keeps the file from being closed or swapped between the null check and the
        // write.
        synchronized (this) {
            byte[] encrypted = encryptBytes(tempData);
            if (this.outputFile != null && encrypted != null) {
                try {
                    // Every write appends the newest block after what the file holds.
                    this.outputFile.seek(this.outputFile.length());
                    this.outputFile.write(encrypted, 0, encrypted.length);
                } catch (IOException e) {
                    // A failed write is logged and that block is dropped; the loop keeps going.
                    ErrorLogger.logException(e);
                }
            }
        }
    }

    /**
     * Every task whose id equals startTime is cancelled and removed, duplicates included.
     */
    public void cancelTask(long startTime) {
        for (IAudioRecordTask task : tasks) {
            if (task.getTaskId() == startTime) {
                task.cancelTask();
                tasks.remove(task);
            }
        }
    }

    /**
     * stop() calls this last, after the file is closed.
     */
    public final void stopAllTasks() {
        for (IAudioRecordTask task : tasks) {
            task.stopTask();
        }

        tasks.clear();
    }

    /**
     * A null task is ignored; the task is listed before it starts, so it receives every later
     * onAmrFeed chunk.
     */
    public void addTask(IAudioRecordTask task) {
        if (task != null) {
            tasks.add(task);
            task.start();
        }
    }

    public void setSegmentConsumer(AmrSupporter.AjxConsumer segmentConsumer) {
        this.segmentConsumer = segmentConsumer;
    }

    /**
     * Drops matching tasks from the list without stopping or cancelling them.
     */
    public void removeTask(long id) {
        for (IAudioRecordTask task : tasks) {
            if (task.getTaskId() == id) {
                tasks.remove(task);
            }
        }
    }

    /**
     * Same matching as cancelTask, but each match is stopped instead of cancelled.
     */
    public void stopTask(long startTime) {
        for (IAudioRecordTask task : tasks) {
            if (task.getTaskId() == startTime) {
                task.stopTask();
                tasks.remove(task);
            }
        }
    }

    public final void enqueueFrame(byte[] frame) {
        try {
            pendingFrames.put(frame);
        } catch (InterruptedException e) {
            ErrorLogger.logException(e);
            // Restores the interrupt flag for callers; the frame is not queued.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Tasks receive every chunk fed while running, and the file only receives whole segments at
     * 8000-byte boundaries.
     */
    @Override
    public void onAmrFeed(byte[] data, int length) {
        if (!running) {
            return;
        }

        for (IAudioRecordTask task : tasks) {
            task.onAmrFeed(data, length);
        }

        // Example: count 7800 and length 300 gives 200 < 300, so a segment is queued and the count
        // restarts at 300. With length 200 the values are equal, so the count reaches 8000 and the
        // next chunk triggers.
        if (8000 - bytesWritten < length) {
            if (segmentConsumer != null) {
                enqueueFrame(segmentConsumer.getSegmentAmrData());
            }

            bytesWritten = length;
        } else {
            bytesWritten += length;
        }
    }

    /**
     * Names the file after the current milliseconds and retries while that name exists. Each try
     * takes a new cache handle and registers a new AudioData with that start time, even when the
     * name is taken.
     */
    @Override
    public void onCreateFile() {
        File tempDir = new File(getTempDir(context));
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        File tempFile;
        int handle;
        AudioData data;
        long time;
        do {
            handle = AudioDataCache.getInstance().updateCurHandle();
            time = System.currentTimeMillis();
            data = new AudioData();
            data.setStartTime(time);
            AudioDataCache.getInstance().putAudioDataToSparseArray(handle, data);
            tempFile = new File(tempDir.getAbsolutePath(), time + "_0.temp");
        } while (tempFile.exists());

        try {
            FileDeleter.createNewFile(tempFile);

            Map<String, String> details = new ArrayMap<>();
            details.put("action", "AmrFileConsumer.onCreateFile()");
            details.put("file", tempFile.getAbsolutePath());
            ServiceLocator.getService(IAlcService.class)
                    .addALCLog("audio_record", details);
        } catch (IOException e) {
            ErrorLogger.logException(e);
        }

        // If creation failed, the previous handle stays open and in use.
        if (tempFile.exists()) {
            try {
                synchronized (this) {
                    // The old handle is closed under the lock, so a write in progress on the
                    // worker finishes first.
                    IOUtil.closeQuietly(this.outputFile);
                    this.outputFile = new RandomAccessFile(tempFile, "rws");
                }
            } catch (FileNotFoundException e) {
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * Exits once running is false or the worker is interrupted while blocked in take.
     */
    @Override
    public void run() {
        while (running) {
            try {
                writeNextFrame();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * A second call while running only logs. A file already opened by onCreateFile is reused, and
     * each start creates a new worker thread.
     */
    @Override
    public void start() {
        Map<String, String> logMap = new ArrayMap<>();
        logMap.put("action", "AmrFileConsumer.start()");
        logMap.put("mIsRunning", "" + running);

        if (running) {
            logMap.put("msg", "mIsRunning == true，return");
            ServiceLocator.getService(IAlcService.class)
                    .addALCLog("audio_record", logMap);
        } else {
            ServiceLocator.getService(IAlcService.class)
                    .addALCLog("audio_record", logMap);

            // Set before the thread starts, so the run loop does not exit at once.
            running = true;
            if (outputFile == null) {
                onCreateFile();
            }

            workerThread = new Thread(this);
            workerThread.start();
        }
    }

    /**
     * running is cleared first so onAmrFeed stops queuing and writeNextFrame switches to poll. The
     * caller then drains, interrupts the blocked worker, closes the file and stops all tasks, in
     * that order.
     */
    @Override
    public void stop() {
        if (!running) {
            return;
        }

        running = false;

        // 等送队列中的 amrdata，写入文件
        while (!this.pendingFrames.isEmpty()) {
            try {
                writeNextFrame();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupted drain leaves the remaining frames in the queue.
                break;
            }
        }

        if (workerThread != null) {
            workerThread.interrupt();
            workerThread = null;
        }

        synchronized (this) {
            IOUtil.closeQuietly(this.outputFile);
            this.outputFile = null;
        }

        stopAllTasks();
    }
}
