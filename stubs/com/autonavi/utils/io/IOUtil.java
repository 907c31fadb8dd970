/*
 * Stand-in for the AJX SDK's IO helper (com.autonavi.utils.io, outside code): hands on to commons-io.
 */
package com.autonavi.utils.io;

import java.io.Closeable;

public class IOUtil {

    public static void closeQuietly(Closeable closeable) {
        org.apache.commons.io.IOUtils.closeQuietly(closeable);
    }
}
