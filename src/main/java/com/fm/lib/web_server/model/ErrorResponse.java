/*
 * JSON model for failures, with success set to 0 and a data section holding a numeric code and a
 * message. The codes are application codes inside the body; createHttpResponse always sends HTTP
 * status OK. translateError swaps the caller's text for localized text for some codes, and the
 * constructor stores the result. Handlers use createHttpResponse as the single way to build an
 * error reply.
 */
package com.fm.lib.web_server.model;

import com.fm.core.enums.StringKeyFm;
import com.fm.lib.Locale.Localization;

import fi.iki.elonen.NanoHTTPD;

/* Error response json-model */
public class ErrorResponse extends BaseResponse {

    /* ======================================== ERROR CODES ================================== */

    public static final int ERR_SESSION_EXPIRED = 401;
    /**
     * These codes go only into data.errcode; they never become the HTTP status.
     */
    public static final int ERR_ACCESS_DENIED = 403;
    public static final int ERR_DATA_NOT_FOUND = 404;
    public static final int ERR_ACTION_DENIED = 405;
    public static final int ERR_PLAYER_BLOCKED = 406;
    public static final int ERR_LOGIN_WRONG_PIN = 407;
    public static final int ERR_INVALID_PARAMS_ERROR = 410;
    public static final int ERR_INVALID_LICENSE_KEY = 411;
    public static final int ERR_PLAYER_DISABLED = 420;
    public static final int ERR_UNKNOWN_ERROR = 450;
    public static final int INTERNAL_ERROR = 500;
    public static final int ERR_JSON_PARSING = 504;
    public static final int ERR_METHOD_NOT_SUPPORTED = 509;
    public static final int ERR_SERVICE_NOT_STARTED = 511;
    public static final int ERR_SERVER_REQUEST = 512;

    /* ======================================== DATA ================================== */

    public ErrorData data;

    /* ======================================== INNER CLASS ================================== */

    public class ErrorData {
        /**
         * The 500 default is overwritten by the constructor, which is the only place an ErrorData
         * is made.
         */
        public int errcode = INTERNAL_ERROR;
        public String errmess = "";
    }

    /* ======================================== CONSTRUCTOR ================================== */

    public ErrorResponse(int errCode, String errMessage) {
        // Marks the response as failed, so clients can tell errors apart by success = 0 as well as
        // by errcode.
        success = SUCCESS_WRONG;
        data = new ErrorData();
        data.errcode = errCode;
        data.errmess = errMessage;
    }

    /* ======================================== ACTIONS ================================== */

    public static String translateError(int errId, String error) {
        // For codes 406, 407, 411, 420 and 511, the caller's message is dropped in favour of
        // localized text. Codes 405 and 512 keep it after a localized prefix, and every other code
        // returns it unchanged.
        switch (errId) {
            case ErrorResponse.ERR_ACTION_DENIED:
                // A space joins the localized prefix and the caller's text, for example the
                // prefix, then " ", then "no rights".
                return Localization.getString(StringKeyFm.info_message_err_action) + " " + error;
            case ErrorResponse.ERR_PLAYER_BLOCKED:
                return Localization.getString(StringKeyFm.info_message_err_action) + " " + Localization.getString(StringKeyFm.info_message_err_service_blocked);
            case ErrorResponse.ERR_LOGIN_WRONG_PIN:
                return Localization.getString(StringKeyFm.info_message_err_pin);
            case ErrorResponse.ERR_INVALID_LICENSE_KEY:
                return Localization.getString(StringKeyFm.check_key_error);
            case ErrorResponse.ERR_PLAYER_DISABLED:
                return Localization.getString(StringKeyFm.info_message_err_action) + " " + Localization.getString(StringKeyFm.info_message_err_player_stopped);
            case ErrorResponse.ERR_SERVICE_NOT_STARTED:
                return Localization.getString(StringKeyFm.info_message_err_action) + " " + Localization.getString(StringKeyFm.info_message_err_service_not_started);
            case ErrorResponse.ERR_SERVER_REQUEST:
                // Here the caller's text is put on a new line instead of after a space.
                return Localization.getString(StringKeyFm.info_message_err_server_request) + "\n" + error;
            default:
                // Codes such as 404 and 410 reach the client with exactly the message the handler
                // passed.
                return error;
        }
    }

    public static NanoHTTPD.Response createHttpResponse(int errID, String errMessage) {
        // Translation happens once, at creation, so the stored errmess is already localized.
        ErrorResponse err = new ErrorResponse(errID, translateError(errID, errMessage));
        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", err.getAsJson());
    }
}
