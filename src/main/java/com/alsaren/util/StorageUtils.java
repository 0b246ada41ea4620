/*
 * Holds the per-volume size record that ModuleStorageInfo fills and turns into JSON.
 */
package com.alsaren.util;

public class StorageUtils {

    /**
     * Sizes in bytes of one volume.
     */
    public static class DiskSizeInfo {
        public String path;
        public long total;
        public long available;
        public long free;
        public boolean removable;
        public boolean readonly;
    }
}
