/*
 * The queue module's only write: it stores a batch of audio orders, takes the logger and mapper
 * from the caller, and may throw.
 */
package com.fm.lib.core.interfaces;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.AudioOrder;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.List;

/**
 * Database writes the queue module needs.
 */
public interface IDbApiWriteQh {

    void audioOrderUpdate(IAppLogger appLogger, ObjectMapper objectMapper, List<AudioOrder> audioOrders) throws Throwable;
}
