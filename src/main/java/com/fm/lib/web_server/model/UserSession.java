/*
 * Tracks one web session: a random token, whether it is authorized, its creation and expiry times,
 * and rate counters kept per request code. A new session starts unauthorized and lives one minute.
 * The copy constructor makes an authorized session with a fresh token and a 12-hour expiry, but it
 * keeps the old createTime, so the 24-hour kill limit still counts from the first creation.
 * checkExpired classifies the session by time, and checkRequestCount allows each request code 15
 * calls per 5-second window.
 */
package com.fm.lib.web_server.model;

import java.util.HashMap;
import java.util.UUID;

public class UserSession {


    private static final int SECOND = 1000;
    private static final int MINUTE = 60 * SECOND;
    private static final int HOUR = 60 * MINUTE;

    /**
     * Время после которого сессия будет убита при первом обращении
     * (выходом за пределы данного времени мы защищаемся от неконтролируемого вбрасывании
     * сессий в кэш)
     */
    private static final int SESSION_KILL_TIMEOUT = 24 * HOUR;

    /**
     * Время авторизованной сессии
     */
    private static final int SESSION_EXPIRE_TIMEOUT = 12 * HOUR;

    /**
     * Время неавторизованной сессии
     */
    private static final int SESSION_NOT_AUTHORIZED_TIMEOUT = MINUTE;


    /**
     * A window restarts once more than this many milliseconds have passed since its start.
     */
    private static final int CHECK_REQUEST_COUNT_TIME_INTERVAL = 5 * SECOND;

    private static final int LIMIT_REQUEST_COUNT = 15;

    public static final int LIVE = 0;
    public static final int EXPIRED = 1;
    public static final int EXPIRED_NEED_KILL = 2;


    public final long createTime;
    public final long expireTime;
    public final String token;
    public final boolean authorized;
    private HashMap<String, RequestCounter> requests = new HashMap<>();


    /**
     * Synchronized because each call may add to the shared map and change a counter.
     */
    synchronized
    public boolean checkRequestCount(String requestCode) {
        RequestCounter rc = requests.get(requestCode);
        if (rc == null) {
            rc = new RequestCounter();
            requests.put(requestCode, rc);
        }

        long now = System.currentTimeMillis();
        // Math.abs also restarts the window if the clock moved backwards. Example: a fresh counter
        // has lastCheckTime 0, so the first call resets the count to 1. Calls 2 to 15 within 5 s
        // pass, and the 16th raises the count to 16 and is refused. Refused calls still increment
        // the count.
        if (Math.abs(now - rc.getLastCheckTime()) > CHECK_REQUEST_COUNT_TIME_INTERVAL) {
            rc.setLastCheckTime(now);
            rc.setCount(1);
        } else {
            rc.incCount();
            if (rc.getCount() > LIMIT_REQUEST_COUNT) return false;
        }
        return true;
    }

    public UserSession() {
        token = createToken();
        authorized = false;
        expireTime = System.currentTimeMillis() + SESSION_NOT_AUTHORIZED_TIMEOUT;
        createTime = System.currentTimeMillis();
    }

    public UserSession(UserSession oldSession) {
        token = createToken();
        authorized = true;
        createTime = oldSession.createTime;
        expireTime = System.currentTimeMillis() + SESSION_EXPIRE_TIMEOUT;
    }

    public int checkExpired() {
        long now = System.currentTimeMillis();
        // A creation time in the future, after a clock change, also means kill. Both kill checks
        // come before the ordinary expiry check.
        if (now < createTime) return EXPIRED_NEED_KILL;
        if (now > createTime + SESSION_KILL_TIMEOUT) return EXPIRED_NEED_KILL;
        if (now > expireTime) return EXPIRED;
        return LIVE;
    }

    private String createToken() {
        // The 36-character UUID text has its dashes replaced by 'y'.
        String uniqueID = UUID.randomUUID().toString().replace('-', 'y');
        return uniqueID;
    }

    private static class RequestCounter {

        private RequestCounter() {
            lastCheckTime = 0;
            count = 0;
        }

        long lastCheckTime;
        int count;

        public long getLastCheckTime() {
            return lastCheckTime;
        }

        public void setLastCheckTime(long checkTime) {
            this.lastCheckTime = checkTime;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int newCount) {
            this.count = newCount;
        }

        public void incCount() {
            count++;
        }

    }

}
