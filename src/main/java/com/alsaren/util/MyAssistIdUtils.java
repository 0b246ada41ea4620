package com.alsaren.util;

import com.alsaren.common.MyAssistId;

import java.util.concurrent.atomic.AtomicInteger;

public class MyAssistIdUtils {

    private static final AtomicInteger counter = new AtomicInteger();

    /**
     * A new request id each call, above PLATFORM_PERMISSIONS_REQUEST_ID and within the 16 bits
     * that an activity request code allows.
     */
    public static int GetAssistRequestId() {
        return MyAssistId.PLATFORM_PERMISSIONS_REQUEST_ID + 1 + (counter.getAndIncrement() & 0x7fff);
    }
}
