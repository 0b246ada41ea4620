package com.alsaren.util;

import java.util.Map;

public class AndroidUtils {

    /**
     * The class with the greatest key not above sdk, or null where none is.
     */
    public static Class getAdaptiveClass(Map<Integer, Class> classes, int sdk) {
        Integer best = null;
        for (Integer key : classes.keySet()) {
            if (key <= sdk && (best == null || key > best)) {
                best = key;
            }
        }
        return best == null ? null : classes.get(best);
    }
}
