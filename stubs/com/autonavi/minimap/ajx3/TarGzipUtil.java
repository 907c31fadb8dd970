/*
 * Stand-in for the AJX SDK's tar.gz helper (outside code): untars through commons-compress,
 * skipping entries whose path leaves the destination.
 */
package com.autonavi.minimap.ajx3;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class TarGzipUtil {

    public static void unTarGzipFile(File file, String destDir) throws IOException {
        File dest = new File(destDir).getCanonicalFile();
        try (InputStream in = new BufferedInputStream(new FileInputStream(file));
             TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(in))) {
            TarArchiveEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                File target = new File(dest, entry.getName()).getCanonicalFile();
                if (!target.toPath().startsWith(dest.toPath())) {
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    Files.copy(tar, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
