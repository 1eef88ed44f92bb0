/*
 * Jackson target for the update check reply: the public fields are filled straight from the JSON,
 * and unknown keys are skipped at every level. Callers find their platform's build with
 * appVersion.getVersionObjectByIdent.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

/**
 * Reply to the periodic update check.
 * <p>
 * JSON (backend): {"success":1,"time":1700000000,"updatedAdSchedule":0,
 * "appVersion":{"versions":[{"ident":"desktop","displayVersion":"3.0.1.700",
 * "url":"http://localhost:8090/files/player-3.0.1.700.zip","md5":"...","size":12345}]}}
 * <br>
 * time is the server time of this check (sent back as "last" next time); updatedAdSchedule is 1
 * when the announce schedule changed; appVersion lists the newest app build per platform ident
 * (the ident is AppVersionUpdater.getUpdateObjectIdent()); appVersion may be absent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateResponse extends BaseResponse {

    public long time = 0;
    public int updatedAdSchedule = 0;
    /**
     * Null when the reply has no appVersion key, so check it before calling
     * getVersionObjectByIdent.
     */
    public AppVersionObject appVersion;

    public UpdateResponse() {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AppVersionObject {
        /**
         * Starts empty, but JSON with "versions":null sets it to null, which the lookup below
         * tolerates.
         */
        public ArrayList<VersionObject> versions = new ArrayList<>();

        public AppVersionObject() {
        }

        /** The entry for the given platform ident, or null (also for a null ident). */
        public VersionObject getVersionObjectByIdent(String ident) {
            if (ident == null || versions == null) {
                return null;
            }
            for (VersionObject versionObject : versions) {
                // Null entries are skipped and the first exact, case-sensitive match wins, so a
                // later entry with the same ident is never returned.
                if (versionObject != null && ident.equals(versionObject.ident)) {
                    return versionObject;
                }
            }
            return null;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VersionObject {
        /**
         * These defaults stay when the JSON leaves out a key: empty strings and size 0.
         */
        public String ident = "";
        public String displayVersion = "";
        public String url = "";
        public String md5 = "";
        public long size = 0;

        public VersionObject() {
        }

        public String getIdent() { return ident; }
        public String getDisplayVersion() { return displayVersion; }
        public String getUrl() { return url; }
        public String getMd5() { return md5; }
        public long getSize() { return size; }
    }
}
