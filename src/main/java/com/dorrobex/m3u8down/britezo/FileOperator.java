/*
 * Recursive helpers that measure or delete a directory tree.
 */
package com.dorrobex.m3u8down.britezo;

import java.io.File;

public class FileOperator {

    /**
     * The total size of all files below dir, in megabytes; 0 when it is missing.
     */
    public static double getDirSize(File dir) {
        return bytes(dir) / 1024.0 / 1024.0;
    }

    private static long bytes(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for plain files and for missing or unreadable paths, so these
        // count as their length or as 0.
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += bytes(child);
        }
        return size;
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // Children are deleted first because a non-empty directory cannot be deleted; failures are
        // ignored.
        file.delete();
    }
}
