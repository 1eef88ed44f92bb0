/*
 * JSON model for browsing server directories. Data holds the current position, with its previous
 * and next path parts, the available disks and the path separator. The constructor marks success
 * and creates the sections, but the arrays and strings stay null until a handler sets them.
 */
package com.fm.lib.web_server.model;

/* Server directory content json-model */
public class GetDirectoryContentResponse extends BaseResponse {

    /* ======================================== DATA ================================== */

    public DataSection data;

    /* ======================================== CONSTRUCTOR ================================== */

    public GetDirectoryContentResponse() {
        success = SUCCESS_OK;
        data = new DataSection();
    }

    /* ======================================== INNER CLASS ================================== */

    public static class DataSection {
        /**
         * Only current is created up front; disks and sep start as null.
         */
        public Current current = new Current();
        public String[] disks;
        public String sep;
    }

    /**
     * prev, current and next are all unset after construction.
     */
    public static class Current {
        public String[] prev;
        public String current;
        public String[] next;
    }

}
