/*
 * Carries an error code and the text shown to the user. The constructor logs each code and then
 * picks the display text from the code's range. Callers can replace the text or attach a payload
 * through the setters afterwards.
 */
package com.lorrotor.homgar.api.http.exception;

import app.text.Logger;
import app.text.TextManager;

public final class ApiException extends Exception {
    public static final int DEVICE_INFO_CHANGED = 4001;
    public static final int HOME_INFO_NO_FOUND = 2010;
    public static final int NO_TEXT_DATA = 1;
    public static final int OK = 0;
    public static final int REFRESH_TOKEN_INVALID = 1006;
    public static final int SERVER_MAINTENANCE = 1000;
    public static final int TOKEN_BLOCK = 1005;
    public static final int TOKEN_EXPIRE = 1002;
    public static final int TOKEN_INVALID = 1001;
    public static final int TOKEN_REMOTE_LOGIN = 1004;
    public static final int TRANSFER_HOME_NO_MEMBER = 2019;
    public static final int TRANSFER_HOME_NO_PERMISSION = 2018;

    public static final Companion Companion = new Companion();
    /**
     * Fixed at construction; compare it against the constants above, such as TOKEN_EXPIRE (1002).
     */
    private final int code;
    private String displayMessage;
    /**
     * Stays null unless setResData is called.
     */
    private Object resData;

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * The code is logged before the text is chosen. For example, new ApiException(1002, "x") shows
     * the localized text for 1002 instead of "x", while new ApiException(101, "x") keeps "x".
     * Negative codes such as -1 also lie outside 1..1000, so they get localized text too.
     */
    public ApiException(int code, String displayMessage) {
        this.code = code;
        this.displayMessage = displayMessage;
        Logger logger = Logger.instance;
        logger.logError("apiException", "code:" + code);
        // Code 0 has no message, codes 1..1000 keep the given one, all others use the localized error text.
        this.displayMessage = code == 0 ? "" : (1 <= code && code < 1001) ? this.displayMessage : TextManager.Companion.getErrorCodeText(code);
    }

    public final int getCode() {
        return this.code;
    }

    public final String getDisplayMessage() {
        return this.displayMessage;
    }

    public final Object getResData() {
        return this.resData;
    }

    /**
     * Overwrites whatever text the constructor chose, including localized text.
     */
    public final void setDisplayMessage(String displayMessage) {
        this.displayMessage = displayMessage;
    }

    public final void setResData(Object resData) {
        this.resData = resData;
    }
}
