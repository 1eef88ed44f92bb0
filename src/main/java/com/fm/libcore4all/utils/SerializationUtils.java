/*
 * Makes deep copies by writing an object out and reading it back, either through Java
 * serialization or through a shared Jackson mapper; cloneAsSafe wraps clone and turns any failure
 * into a logged null.
 */
package com.fm.libcore4all.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Deep copies, so a caller can change a copy without touching a cached original.
 */
public class SerializationUtils {
    private static final String TAG = SerializationUtils.class.getName();
    private static final SerializationUtils instance = new SerializationUtils();
    /**
     * Created once and shared; it ignores unknown properties, so a property that Jackson writes
     * from a getter but cannot set back does not fail the copy.
     */
    private static final ObjectMapper mapper = JacksonMapper.createJacksonMapper();

    public static SerializationUtils getInstance() {
        return instance;
    }

    /**
     * A deep copy of source (null for null). With javaSerializationIfPossible a Serializable
     * object is copied through Java serialization, which keeps every serializable field; otherwise
     * (and for objects that are not Serializable) it is copied through Jackson JSON, which keeps
     * the properties Jackson writes.
     */
    public Object clone(Object source, boolean javaSerializationIfPossible) throws Exception {
        if (source == null) {
            return null;
        }
        if (javaSerializationIfPossible && source instanceof Serializable) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                // Fails with NotSerializableException when any object reachable from source is not
                // serializable.
                out.writeObject(source);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        }
        // The copy is read as the runtime class of source, so that class must be one Jackson can
        // construct; fields that Jackson does not write start at their defaults.
        return mapper.readValue(mapper.writeValueAsBytes(source), source.getClass());
    }

    /**
     * Like clone, but returns null when copying fails (the error is logged).
     */
    public Object cloneAsSafe(IAppLogger appLogger, Object source, boolean javaSerializationIfPossible) {
        try {
            return clone(source, javaSerializationIfPossible);
        } catch (Throwable ex) {
            appLogger.logError(TAG, "cloneAsSafe: " + (source == null ? "null" : source.getClass().getName()), ex);
            return null;
        }
    }
}
