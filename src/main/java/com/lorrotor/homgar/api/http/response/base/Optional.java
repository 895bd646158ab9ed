/*
 * Wraps a value that may be null and lets callers choose between a checked read and a raw read.
 */
package com.lorrotor.homgar.api.http.response.base;

import java.util.NoSuchElementException;

public final class Optional<T> {
    private final T optional;

    public Optional(T optional) {
        this.optional = optional;
    }

    /**
     * Throws NoSuchElementException when the value is null; check isEmpty first, or use
     * getIncludeNull to read null without an exception.
     */
    public final T get() {
        T optional = this.optional;
        if (optional != null) {
            return optional;
        }
        throw new NoSuchElementException("No value present");
    }

    public final T getIncludeNull() {
        return this.optional;
    }

    public final boolean isEmpty() {
        return this.optional == null;
    }
}
