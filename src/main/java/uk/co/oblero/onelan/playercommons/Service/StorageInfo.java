/*
 * Reports total and free space on the root and external storage volumes, measured with StatFs, and
 * checks planned downloads against the external free space. Callers get a shared instance once
 * initialize has run.
 */
package uk.co.oblero.onelan.playercommons.Service;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.List;

import uk.co.oblero.onelan.playercommons.common.ChannelDescriptor;

/**
 * Provides a service for query the amount of free storage space left
 */
public class StorageInfo {

    private static final long MB_CONVERT = 1048576;

    private static StorageInfo instance;

    public static void initialize()
    {
        if (instance == null) {
            instance = new StorageInfo();
        }
    }

    public static StorageInfo getInstance()
    {
        return instance;
    }

    public boolean hasMinimumFreeSpace() {
        // Integer division truncates, so 52,428,800 free bytes is 50 MB and fails the strict test;
        // 51 MB or more passes.
        return this.getExternalFreeMegabytes() > 50;
    }

    public boolean hasSpaceFor(long consumption) {
        return ((consumption)<this.getExternalFreeBytes());
    }

    /**
     * Sums getUpdated from each descriptor as a byte count; an empty list needs 0 bytes, which
     * passes whenever any byte is free.
     */
    public boolean hasSpaceForFiles(List<ChannelDescriptor> files) {
        long totalBytes = 0;
        for(ChannelDescriptor descriptor: files) {
            totalBytes += descriptor.getUpdated();
        }

        return this.hasSpaceFor(totalBytes);
    }

    public long getRootTotalBytes() {
        return StorageInfo.getTotalBytes(Environment.getRootDirectory());
    }
    public long getRootFreeBytes() {
        return StorageInfo.getFreeBytes(Environment.getRootDirectory());
    }

    public long getExternalTotalBytes() {
        return StorageInfo.getTotalBytes(Environment.getExternalStorageDirectory());
    }
    public long getExternalFreeBytes() {
        return StorageInfo.getFreeBytes(Environment.getExternalStorageDirectory());
    }
    public long getExternalFreeMegabytes() {
        return StorageInfo.getFreeBytes(Environment.getExternalStorageDirectory()) / StorageInfo.MB_CONVERT;
    }

    private static long getTotalBytes(File f) {
        StatFs stat = new StatFs(f.getAbsolutePath());
        // Holding the count in a long makes the multiplication long, e.g. 4096 × 1,000,000 =
        // 4,096,000,000, which an int product could not hold.
        long blockCount = stat.getBlockCount();
        return stat.getBlockSize() * blockCount;
    }
    private static long getFreeBytes(File f) {
        StatFs stat = new StatFs(f.getAbsolutePath());
        long freeBlockCount = stat.getAvailableBlocks();
        return stat.getBlockSize() * freeBlockCount;
    }

}
