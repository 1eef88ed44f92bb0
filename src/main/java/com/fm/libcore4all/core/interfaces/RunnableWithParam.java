/*
 * Single-method callback taking one typed argument, usable as a lambda target.
 */
package com.fm.libcore4all.core.interfaces;

/**
 * A callback that receives one value, e.g. whether an operation succeeded.
 */
public interface RunnableWithParam<T> {
    void run(T param);
}
