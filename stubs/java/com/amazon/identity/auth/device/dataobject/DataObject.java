package com.amazon.identity.auth.device.dataobject;

/**
 * Stand-in for the sign-in SDK: the base type of the rows its tables hold.
 */
public abstract class DataObject {
}
