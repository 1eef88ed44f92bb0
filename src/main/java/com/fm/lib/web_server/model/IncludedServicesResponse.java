/*
 * JSON model reporting which extra services are included, as two int fields. The constructor marks
 * success and replaces the field-initialized data section with a new one.
 */
package com.fm.lib.web_server.model;

public class IncludedServicesResponse extends BaseResponse {

    /* ======================================== DATA ================================== */

    public IncludedServicesDataSection data = new IncludedServicesDataSection();

    /* ======================================== CONSTRUCTOR ================================== */

    public IncludedServicesResponse() {
        success = SUCCESS_OK;
        // The field initializer has already run by this point, so this line makes a second,
        // identical section that replaces the first.
        data = new IncludedServicesDataSection();
    }

    /* ======================================== INNER CLASS ================================== */

    public class IncludedServicesDataSection {
        /**
         * Left at 0 unless the filling code sets it.
         */
        public int order = 0;
        public int announce = 0;
    }
}
