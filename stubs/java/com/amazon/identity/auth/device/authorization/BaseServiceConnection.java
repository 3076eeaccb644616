package com.amazon.identity.auth.device.authorization;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the sign-in SDK: a connection to one of its services, naming the service's
 * interface and turning a binder into it.
 */
public abstract class BaseServiceConnection<T> {
    public abstract Class<T> getServiceClass();

    public abstract IInterface toServiceInterface(IBinder binder);
}
