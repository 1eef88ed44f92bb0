package com.fm.core;

import java.util.Map;
import java.util.UUID;

/** Makes inter-process commands with a fresh id and the current time. */
public class InterProcessCmdFtResultsFactory {

    private static final InterProcessCmdFtResultsFactory INSTANCE = new InterProcessCmdFtResultsFactory();

    protected InterProcessCmdFtResultsFactory() {
    }

    public static InterProcessCmdFtResultsFactory getInstance() {
        return INSTANCE;
    }

    public InterProcessCmdFtResults create(String cmd, Map<String, Object> params) {
        return new InterProcessCmdFtResults(UUID.randomUUID().toString(), cmd, params, System.currentTimeMillis());
    }
}
