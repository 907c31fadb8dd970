package com.bailongma.android.record.api;

/**
 * A task that listens to a recording's frames, handed in by its caller.
 */
public interface IAudioRecordTask {

    long getTaskId();

    void start();

    void onAmrFeed(byte[] data, int length);

    void stopTask();

    void cancelTask();
}
