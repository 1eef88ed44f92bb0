/*
 * Holds a user's support request, with the problem text in data.request_text.
 */
package com.fm.lib.web_server.model.requests;

@SuppressWarnings("NonPublicExported")
public class SupportRequest {
    public DataSection data = new DataSection();

    public static class DataSection {
        /**
         * Сообщение с описанием возможной проблемы
         */
        public String request_text;
    }
}
