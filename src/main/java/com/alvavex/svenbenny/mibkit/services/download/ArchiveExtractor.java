/*
 * Unpacks a zip file into a destination directory using Commons Compress. extract lists every
 * entry of the archive up front and passes each one to extractEntry, which either creates a
 * directory or copies the entry's bytes into a file. Both paths go through resolveEntryFile, which
 * maps the entry name to a file under the destination and throws if its canonical path falls
 * outside it. Parent directories are created before each file is written, so entry order in the
 * archive does not matter.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

class ArchiveExtractor {
    static void extract(File archiveFile, String destinationDir)
            throws IOException, ArchiveException, InterruptedException {
        ZipFile zipFile = new ZipFile(archiveFile);

        // The entries are gathered into a list before any of them is written, in the order the
        // archive's enumeration yields them.
        ArrayList<ZipArchiveEntry> zipEntries = Collections.list(zipFile.getEntries());
        for (ZipArchiveEntry entry : zipEntries) {
            extractEntry(zipFile, entry, destinationDir);
        }
        IOUtils.closeQuietly(zipFile);
    }

    static void extractEntry(ZipFile zipFile, ZipArchiveEntry entry, String destinationDir)
            throws IOException {
        if (entry.isDirectory()) {
            FileUtils.forceMkdir(resolveEntryFile(destinationDir, entry.getName()));
            return;
        }

        File file = resolveEntryFile(destinationDir, entry.getName());
        File parentDir = file.getParentFile();

        // Parent directories are created first because an archive may list a file before its
        // directory entry, or may have no directory entry at all.
        FileUtils.forceMkdir(parentDir);

        BufferedInputStream inputStream = new BufferedInputStream(zipFile.getInputStream(entry));
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));

        try {
            IOUtils.copy(inputStream, outputStream);
            outputStream.flush();
        } finally {
            // From API 19 on, close errors are swallowed. On older versions they propagate as
            // IOException.
            if (Build.VERSION.SDK_INT >= 19) {
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(outputStream);
            } else {
                inputStream.close();
                outputStream.close();
            }
        }
    }

    private static File resolveEntryFile(String destinationDir, String entryName) throws IOException {
        File file = new File(destinationDir, entryName);
        // Canonical paths resolve '..' segments and symbolic links. For example, the entry '../x'
        // under /data/out resolves to /data/x, which fails the prefix test below.
        String basePath = new File(destinationDir, "").getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // A separator is appended so that a sibling such as /data/outer does not pass the test as
        // lying inside /data/out.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
            throw new IOException("Archive entry is outside of the target directory: " + entryName);
        }
        return file;
    }
}
