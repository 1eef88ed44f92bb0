package com.fm.utils.events;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.ProgressEventParam;
import com.fm.lib.communication.eventbus.Event;
import com.fm.libcore4all.core.interfaces.IAppLogger;

/**
 * Builds the events sent over the application bus. Names and keys are the ones the receivers
 * (MainViewPresenter) subscribe to and read.
 */
public class Events {

    private static final String TAG = Events.class.getName();

    public static final String ERROR_EVENT = "fm.onErrorEvent";
    public static final String ERROR_EVENT_ERROR = "fm.onErrorEvent.error";
    public static final String ERROR_EVENT_IS_ALERT = "fm.onErrorEvent.is_alert";

    public static final String WARNING_EVENT = "fm.onWarningEvent";
    public static final String WARNING_EVENT_WARNING = "fm.onWarningEvent.warning";
    public static final String WARNING_EVENT_IS_ALERT = "fm.onWarningEvent.is_alert";

    public static final String PROGRESS_CHANGE_EVENT = "fm.onProgressChange";
    public static final String PROGRESS_PARAM_JSON = "process.progress_universal_event_param";

    public static final String PLAYER_TICK_EVENT = "fm.player.tick";
    public static final String PLAYER_TICK_POSITION_SEC = "fm.player.tick.position_sec";

    private Events() {
    }

    public static Event errorEvent(String error, boolean isAlert) {
        return new Event(ERROR_EVENT)
                .put(ERROR_EVENT_ERROR, error)
                .put(ERROR_EVENT_IS_ALERT, isAlert);
    }

    public static Event warningEvent(String warning, boolean isAlert) {
        return new Event(WARNING_EVENT)
                .put(WARNING_EVENT_WARNING, warning)
                .put(WARNING_EVENT_IS_ALERT, isAlert);
    }

    /**
     * The parameters travel as JSON text (the receiver converts it back with the same mapper). When
     * they can't be written, the error is logged and the event carries no parameters.
     */
    public static Event progressEvent(IAppLogger appLogger, ObjectMapper mapper, ProgressEventParam progressEventParam) {
        Event event = new Event(PROGRESS_CHANGE_EVENT);
        try {
            event.put(PROGRESS_PARAM_JSON, mapper.writeValueAsString(progressEventParam));
        } catch (Throwable ex) {
            appLogger.logError(TAG, "progressEvent: can't write progress parameters", ex);
        }
        return event;
    }

    /**
     * The player's position, in whole seconds.
     */
    public static Event playerTickEvent(int positionSec) {
        return new Event(PLAYER_TICK_EVENT)
                .put(PLAYER_TICK_POSITION_SEC, positionSec);
    }
}
