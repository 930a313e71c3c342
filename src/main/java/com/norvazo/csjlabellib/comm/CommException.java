package com.norvazo.csjlabellib.comm;

/**
 * A failure of the link to the printer. Codes: 1002 device not available, 1009 timed out, 1010
 * read or write failed, 20001 socket not opened.
 */
public class CommException extends Exception {
    private final int errorCode;

    public CommException(int errorCode, Throwable cause) {
        super("Communication error " + errorCode, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
