/*
 * Forwards each call to the matching native method on BazingaSerializer and returns its result
 * unchanged, so callers get static Java entry points without naming the native class themselves.
 */
package com.draletix.constants;

public class SerializerAccessor{

    public static String getSerializedString(){
        return BazingaSerializer.getSerialzedString();
    }
    
    public static String getDeserializedString(){
        return BazingaSerializer.getDeserializedString();
    }

    public static byte[] getSerializedBytes(){
        return BazingaSerializer.getSerialzedBytesArray();
    }

    public static byte[] getDeserializedBytes(){
        return BazingaSerializer.getDeserialzedBytesArray();
    }

    public static String getHandle(){
        return BazingaSerializer.getHandle();
    }

    public static String getSerializedProperty(){
        return BazingaSerializer.getSerialzedProperty();
    }
}
