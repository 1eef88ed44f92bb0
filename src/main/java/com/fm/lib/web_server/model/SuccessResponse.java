/*
 * Builds a success reply with success set to 1, optionally carrying an info message and a total
 * count in the inherited total section.
 */
package com.fm.lib.web_server.model;

/**
 * Простой удачный ответ без данных
 */
@SuppressWarnings({"SameParameterValue", "NonPublicExported"})
public class SuccessResponse extends BaseResponse {

    public SuccessResponse() {
        success = 1;
    }

    public SuccessResponse(String message) {
        success = 1;
        total.info_message = message;
    }

    public SuccessResponse(String message, int total_count, long total_size) {
        success = 1;
        total.info_message = message;
        total.count = total_count;
    }

    // Delegates to the three-argument constructor with an empty message.
    public SuccessResponse(int total_count, long total_size) {
        this("", total_count, total_size);
    }
}
