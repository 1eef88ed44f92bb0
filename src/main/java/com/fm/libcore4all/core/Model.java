/*
 * Holds one replaceable reference in a volatile field, so a set on one thread is seen by later
 * gets on others; it adds no locking itself.
 */
package com.fm.libcore4all.core;

/**
 * A mutable holder of one object, used as a shared slot (and lock) between threads and lambdas.
 */
public class Model<T> {
    private volatile T object;

    public Model(T object) {
        this.object = object;
    }

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }
}
