package com.callevio.masmo3akichkabdil7amid;

import android.os.Binder;

/**
 * Hands a bound client of the same process the service instance.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    /**
     * The binder holds the service object itself, so getService always returns that same instance.
     */
    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
