/*
 * Two boolean switches from configuration, which the queue module reads through
 * QhModuleInitializer.
 */
package com.fm.lib.core.interfaces;

/**
 * Config values the queue module reads.
 */
public interface IConfigQh {

    boolean isEnablePlaySilenceBackVideo();

    boolean canOutdatedContentBreak();
}
