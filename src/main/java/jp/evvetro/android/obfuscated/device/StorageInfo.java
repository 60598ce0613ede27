/*
 * Reports the total and the free size, in KB, of the file system holding the data directory; each
 * call builds a fresh StatFs.
 */
package jp.evvetro.android.obfuscated.device;

import android.os.Environment;
import android.os.StatFs;

/**
 * Size of the data partition in KB.
 */
public final class StorageInfo {

    public static long getTotalSize() {
        final StatFs statFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        // Block count times block size gives bytes, and the division by 1024 truncates; longs keep
        // the product from overflowing on large partitions.
        return statFs.getBlockCountLong() * statFs.getBlockSizeLong() / 1024;
    }

    public static long getAvailableSize() {
        final StatFs statFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong() / 1024;
    }
}
