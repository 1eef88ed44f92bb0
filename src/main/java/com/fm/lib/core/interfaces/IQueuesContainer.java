/*
 * Hands out the current QueuesContainer; QhModuleInitializer calls it on every lookup.
 */
package com.fm.lib.core.interfaces;

import com.fm.lib.core.QueuesContainer;

public interface IQueuesContainer {

    QueuesContainer getQueuesContainer();
}
