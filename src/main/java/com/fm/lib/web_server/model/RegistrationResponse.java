/*
 * Response whose data holds a RegistrationSection, filled from the cached user profile when the
 * section is created.
 */
package com.fm.lib.web_server.model;

public class RegistrationResponse extends BaseResponse {
    public RegistrationResponse() {
        super();
        success = 1;
        data = new DataSection();
    }

    public DataSection data = new DataSection();

    public class DataSection {
        public RegistrationSection registration = new RegistrationSection();
    }
}
