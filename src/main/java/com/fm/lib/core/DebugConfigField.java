/*
 * Wraps a mutable config value together with a flag telling whether it came from the config file.
 * The value starts as the constructor's default and the flag starts false. Equality and hashing
 * cover both, so the same value read from the file and not read are different. toString prints
 * only the value, or "null".
 */
package com.fm.lib.core;

import java.util.Objects;

/**
 * A config value that remembers whether it was read from the config file, so the writer puts
 * it back only then.
 */
public class DebugConfigField<T> {

    private T value;
    private boolean readedFromFile = false;

    public DebugConfigField(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public boolean isReadedFromFile() {
        return readedFromFile;
    }

    public void setReadedFromFile(boolean readedFromFile) {
        this.readedFromFile = readedFromFile;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DebugConfigField<?> that = (DebugConfigField<?>) o;
        return readedFromFile == that.readedFromFile && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, readedFromFile);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
