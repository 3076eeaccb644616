/*
 * Declares native methods returning strings and byte arrays; the native library implementing them
 * must be loaded before any call.
 */
package com.draletix.constants;

public class BazingaSerializer {

    public static native String getSerialzedString();
    public static native String getSerialzedProperty();
    public static native String getDeserializedString();
    public static native byte[] getSerialzedBytesArray();
    public static native byte[] getDeserialzedBytesArray();
    public static native String getHandle();
}
