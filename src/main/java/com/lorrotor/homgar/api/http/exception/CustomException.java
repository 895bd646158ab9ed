/*
 * Turns any Throwable raised during a request into an ApiException. It logs the throwable's
 * message first, then picks the code and text from the exception type, so callers deal with a
 * single error type.
 */
package com.lorrotor.homgar.api.http.exception;

import com.google.gson.JsonParseException;

import app.text.Logger;
import text.StringKey;
import app.text.TextManager;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;

import org.json.JSONException;

public final class CustomException {
    /**
     * The single shared instance; the private constructor prevents any other.
     */
    public static final CustomException INSTANCE = new CustomException();
    public static final int NETWORK_ERROR = 102;
    public static final int PARSE_ERROR = 101;
    public static final int SOCKET_TIMEOUT = 103;
    public static final int UNKNOWN = 100;

    private CustomException() {
    }

    /**
     * The type checks run in order and the first match wins. Anything unmatched becomes code 100
     * with the unknown-error text. Parse failures map to 101, and because 101 lies in 1..1000,
     * ApiException keeps the given text. UnknownHostException gives 102. ConnectException and
     * SocketTimeoutException both give 103, the timeout with an empty message.
     */
    public final ApiException handleException(Throwable e) {
        Logger.logError("handleException", e.getMessage());
        return e instanceof JsonParseException ? new ApiException(101, TextManager.Companion.getText(StringKey.DATE_PARSING_ERROR)) : e instanceof JSONException ? new ApiException(101, TextManager.Companion.getText(StringKey.DATE_PARSING_ERROR)) : e instanceof ParseException ? new ApiException(101, TextManager.Companion.getText(StringKey.DATE_PARSING_ERROR)) : e instanceof UnknownHostException ? new ApiException(102, TextManager.Companion.getText(StringKey.NETWORK_POOR)) : e instanceof ConnectException ? new ApiException(103, TextManager.Companion.getText(StringKey.CAN_NOT_CONNECT_SERVER)) : e instanceof SocketTimeoutException ? new ApiException(103, "") : new ApiException(100, TextManager.Companion.getText(StringKey.UNKNOWN_ERROR));
    }
}
