package com.dorrifen.sdk.modules.modulesmodels.comresponses;

import com.google.gson.annotations.SerializedName;

/**
 * Error body of the ordering backend. Any part may be missing (null).
 */
public class ErrorResponse {
    /** Error code, e.g. 401 or 1001; not the HTTP status. */
    public Integer code;
    /** Id of this error on the server, for support. */
    @SerializedName("error_id")
    public String errorId;
    /** Extra data; under a punch loyalty program it carries the server's info message. */
    public Data data;
    /** Server text for the error, e.g. "TRANSBANK_ERROR_3: declined". */
    @SerializedName("info_message")
    public InfoMessage infoMessage;

    public static class Data {
        @SerializedName("info_message")
        public InfoMessage infoMessage;
    }

    public static class InfoMessage {
        public String title;
        public String body;
        public String message;
    }
}
