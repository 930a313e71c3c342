package com.norvazo.csjlabellib.comm;

/**
 * A printer error with its code. The byte the printer class passes is always 0 and is not kept.
 */
public class PrinterException extends Exception {
    private final int errorCode;

    public PrinterException(int errorCode) {
        super("Printer error " + errorCode);
        this.errorCode = errorCode;
    }

    public PrinterException(int errorCode, byte b) {
        this(errorCode);
    }

    /**
     * A message without a code; its code is -1 so that it never reads as success.
     */
    public PrinterException(String message) {
        super(message);
        errorCode = -1;
    }

    public PrinterException(String message, byte b) {
        this(message);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
