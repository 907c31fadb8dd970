package com.bailongma.android.record.api.bean;

/**
 * One recording's data, registered under its record handle.
 */
public class AudioData {

    public long startTime;

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
