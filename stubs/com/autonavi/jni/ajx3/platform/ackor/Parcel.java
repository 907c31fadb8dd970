/*
 * Stand-in for the AJX engine's native answer parcel (outside code): booleans written in order and
 * read back from the start after reset.
 */
package com.autonavi.jni.ajx3.platform.ackor;

import java.util.ArrayList;
import java.util.List;

public class Parcel {

    private final List<Boolean> values = new ArrayList<>();
    private int position;

    public void writeBoolean(boolean value) {
        values.add(value);
    }

    public void reset() {
        position = 0;
    }

    /** The next boolean; false past the end. */
    public boolean readBoolean() {
        return position < values.size() && values.get(position++);
    }
}
