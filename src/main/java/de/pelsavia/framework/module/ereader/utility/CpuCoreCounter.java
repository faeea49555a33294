package de.pelsavia.framework.module.ereader.utility;

/**
 * The number of processor cores the device offers.
 */
public class CpuCoreCounter {

    public static int getCount() {
        return Runtime.getRuntime().availableProcessors();
    }
}
