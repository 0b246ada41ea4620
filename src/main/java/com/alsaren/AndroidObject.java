package com.alsaren;

public class AndroidObject {
    public int version = 0;
    public int stage = 0;
    public long code = 0;
    public int type = 0;
    public String info = null;
    public String uuid = null;
    public byte[] data = null;
    public String dataStr = null;
    public long data_length = 0;

    /**
     * For the string type, sendQuickCommand compresses a non-empty dataStr into data.
     */
    public static final int kIAUObjectContentTypeString = 0;
    public static final int kIAUObjectContentTypeBinary = 1;




}
