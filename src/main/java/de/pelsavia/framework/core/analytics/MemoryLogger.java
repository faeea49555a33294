/*
 * Writes heap, native heap and internal storage figures to the log through Logger, so nothing is
 * printed unless the debug flag is on. logLimits reports the VM heap ceiling and the system's
 * recommended per-app memory class; logUsage reports current Java heap use, its headroom,
 * data-partition space and the native heap. Private helpers return raw bytes or whole megabytes,
 * and format turns byte counts into grouped KB or MB text.
 */
package de.pelsavia.framework.core.analytics;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.DecimalFormat;

public class MemoryLogger {
    private static Logger logger = Logger.getLogger(MemoryLogger.class);

    public static void logLimits(Context context) {
        logger.verbose("Maximum memory:" + format(getMaxMemory()));
        logger.verbose("Recommended maximum memory:" + getRecommendedMaximumMemory(context) + " MB");
    }

    public static void logUsage() {
        logger.debug("Allocated memory: " + getUsedMemory() + " MB");
        logger.debug("Available memory: " + getAvailableMemory() + " MB");
        logger.debug("Available internal memory: " + getAvailableInternalMemorySize());
        logger.debug("Total internal memory: " + getTotalInternalMemorySize());

        // The native heap figures are in bytes and are shown as MB with exactly two decimals, in
        // the default locale's number format.
        double allocated = Debug.getNativeHeapAllocatedSize();
        double available = Debug.getNativeHeapSize();
        double free = Debug.getNativeHeapFreeSize();

        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        logger.debug("Heap: Allocated " + df.format((allocated / (1024 * 1024))) + " MB of " +
                df.format(available / (1024 * 1024)) + " MB (" + df.format(free / (1024 * 1024)) +
                " MB free)");
    }

    /**
     * In Megabytes
     */
    private static int getRecommendedMaximumMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getMemoryClass();
    }

    private static long getMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * In MB
     */
    private static long getAvailableMemory() {
        Runtime runtime = Runtime.getRuntime();
        long allocatedMemSize = getUsedMemory();
        // Headroom in MB is the heap ceiling minus what is in use; e.g. a 256 MB ceiling with 48
        // MB used gives 208.
        long presumableFreeMemory = ((runtime.maxMemory() / 1048576L) - allocatedMemSize);
        return presumableFreeMemory;
    }

    /**
     * In MB
     */
    private static long getUsedMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Used memory is allocated minus free inside the current heap, cut down to whole MB by
        // integer division.
        long allocatedMemSize = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        return allocatedMemSize;
    }

    private static String getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // Block size and block counts are held in long locals, so the product is computed in long
        // and cannot overflow int on large partitions.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return format(availableBlocks * blockSize);
    }

    private static String getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return format(totalBlocks * blockSize);
    }

    private static String format(long size) {
        String suffix = null;

        // Divides by 1024 at most twice, so the result stays in MB even for very large sizes;
        // below 1024 bytes no unit is added.
        if (size >= 1024) {
            suffix = " KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = " MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Inserts a dot every three digits from the right as a thousands separator, e.g.
        // 5368709120 bytes becomes 5120 MB and then 5.120 MB.
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, '.');
            commaOffset -= 3;
        }

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }
}
