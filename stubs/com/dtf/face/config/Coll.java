/*
 * Stand-in for the face verification SDK (com.dtf.face.config.Coll, outside code that can't be had here): how frames or documents are collected.
 */
package com.dtf.face.config;

public class Coll {
    public int captureFrameLimit;
    public String opType;

    public int getCaptureFrameLimit() {
        return captureFrameLimit;
    }
}
