/*
 * A Binder that returns the object it was built with, so a client in the same process can cast it.
 */
package net.mivorio.dev601399.app719807;

import android.os.Binder;

/**
 * Hands a bound client the service it was made with.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
