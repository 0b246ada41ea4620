/*
 * Integer protocol version constants: unknown is 0, then versions 1.0 and 2.0.
 */
package com.alsaren;

public class AndroidCommandVersion {

    public static final int kIAUProtocolVersionUnknown = 0;
    public static final int kIAUProtocolVersion_1_0 = 1;
    public static final int kIAUProtocolVersion_2_0 = 2;

}
