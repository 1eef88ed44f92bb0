/*
 * Constant names mirror the presenter's runnables; the constants carry no data and are compared by
 * identity.
 */
package com.fm.core.enums;

/**
 * Kinds of event run by the visual updater thread.
 */
public enum VisualUpdaterEventType {
    mainViewPresenter_initRunnable,
    mainViewPresenter_finishLoadingRunnable
}
