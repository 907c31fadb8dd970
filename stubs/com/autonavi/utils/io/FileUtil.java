/*
 * Stand-in for the AJX SDK's file helper (com.autonavi.utils.io, outside code): hands on to commons-io.
 */
package com.autonavi.utils.io;

import java.io.File;

public class FileUtil {

    public static void deleteFolder(File folder) {
        org.apache.commons.io.FileUtils.deleteQuietly(folder);
    }
}
