/*
 * Holds app-wide session state, such as schedule flags, timing values and the crash-log attempt,
 * in a lazily created singleton stored as JSON under one preferences key. createSession parses
 * that JSON and falls back to a default object when the string is empty or cannot be read. The
 * class also holds private fields with a license key, device id, PIN hash and key and IV bytes;
 * PrivateSession copies these out through updatePrivateSession and then empties them through
 * clearPrivateSessionFields. Changes persist only when saveSessionToPreferences is called.
 */
package com.fm.lib.api.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.interfaces.Preferences;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.EncryptionKeyFtParam;
import com.fm.libcore4all.core.interfaces.IAppLogger;

public class Session {

    private static final String TAG = Session.class.getName();
    private static final String PREF_SESSION_KEY = "session_key";

    /**
     * Resets the schedule-emptiness flags and the server and ad times while keeping
     * lastUpdateClientTime and the playback time, and returns this so the caller can chain
     * saveSessionToPreferences.
     */
    public synchronized Session clearCheckUpdateInfo() {
        this.emptySchedule = true;
        this.emptyBackgroundSchedule = true;
        this.lastUpdateServerTime = 0;
        this.lastAdTime = 0;
        return this;
    }

    private Session() {
    }

    private static Session instance = null;

    /**
     * The first call loads from preferences; later calls return the same object.
     */
    public static Session getInstance() {
        if (instance == null) {
            instance = createSession();
        }
        return instance;
    }

    private static Session createSession() {
        Preferences prefs = Provider.getPlatformWrapper().getPreferences();
        String json = prefs.getString(PREF_SESSION_KEY, "");
        // An empty string, which is also the default for an absent key, is logged as an error and
        // gives a default session.
        if (json.isEmpty()) {
            getAppLogger().logError(TAG, "createSession: session is empty", null);
            return new Session();
        }
        Session session;
        try {
            session = getObjectMapper().readValue(json, Session.class);
        } catch (Throwable e) {
            getAppLogger().logError(TAG, "createSession: error loading session from preferences", e);
            session = new Session();
        }
        return session;
    }

    public boolean emptySchedule = true;
    public boolean emptyBackgroundSchedule = true;
    public long lastUpdateServerTime = 0;
    public long lastUpdateClientTime = 0;
    public long lastAdTime = 0;
    public long playbackTimeSinceLastUpdate = 0L;
    public int crashLogSendAttempt = 0;
    public boolean convertedV1_4 = false;
    public boolean convertedV1_5 = false;

    /**
     * Maps true to 1 and false to 0, then saves while still holding the lock.
     */
    public void setCrashLogSendAttemptAndSave(boolean needToSendCrashLogs) {
        synchronized (this) {
            if (needToSendCrashLogs) {
                crashLogSendAttempt = 1;
            } else {
                crashLogSendAttempt = 0;
            }
            saveSessionToPreferences();
        }
    }

    /**
     * Serializes under the object's lock so that fields cannot change mid-serialization; errors
     * are logged and not thrown.
     */
    public void saveSessionToPreferences() {
        Preferences prefs = Provider.getPlatformWrapper().getPreferences();
        try {
            synchronized (this) {
                prefs.putString(PREF_SESSION_KEY, getObjectMapper().writeValueAsString(this));
            }
        } catch (Throwable e) {
            getAppLogger().logError(TAG, "saveSessionToPreferences failed", e);
        }
    }

    protected static ObjectMapper getObjectMapper() {
        return Provider.getAppWrapper().getJacksonMapper();
    }

    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }


    /****************** private session fields ********************************************************************************************/


    private String key;
    private String deviceId;
    private String md5Pin;
    private byte[] encryptionKey = null;
    private byte[] encryptionIv = null;

    /**
     * Copies the private data into the given PrivateSession only when both key and IV bytes are
     * present, and returns whether it did. Key, device id and PIN hash are then copied even when
     * they are empty.
     */
    public synchronized boolean updatePrivateSession(PrivateSession privateSession) {
        boolean result = false;
        if (this.encryptionKey != null && this.encryptionIv != null) {
            privateSession.key = this.key;
            privateSession.deviceId = this.deviceId;
            privateSession.md5Pin = this.md5Pin;
            privateSession.encKeys = new EncryptionKeyFtParam(this.encryptionKey, this.encryptionIv);
            result = true;
        }
        return result;
    }

    /**
     * Empties the private fields after they have been moved and returns this so the caller can
     * save.
     */
    public synchronized Session clearPrivateSessionFields() {
        this.key = "";
        this.deviceId = "";
        this.md5Pin = "";
        this.encryptionKey = null;
        this.encryptionIv = null;
        return this;
    }

}
