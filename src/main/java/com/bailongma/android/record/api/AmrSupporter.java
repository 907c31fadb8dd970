package com.bailongma.android.record.api;

/**
 * The parts an AMR recording is made of.
 */
public final class AmrSupporter {

    private AmrSupporter() {
    }

    /** Takes the AMR frames a recording produces. */
    public interface AmrConsumer {

        void onAmrFeed(byte[] data, int length);

        void onCreateFile();
    }

    public interface OnOffSwitcher {

        void start();

        void stop();
    }

    /** The AJX side's view of the recording: the AMR data of the current segment. */
    public interface AjxConsumer {

        byte[] getSegmentAmrData();
    }
}
