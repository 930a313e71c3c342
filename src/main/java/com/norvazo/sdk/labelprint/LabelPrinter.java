package com.norvazo.sdk.labelprint;

import com.norvazo.csjlabellib.comm.PrinterException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The SDK's printer: settings, a network connection and DPL label jobs.
 */
public class LabelPrinter {
    private final com.norvazo.csjlabellib.printer.LabelPrinter printer =
            new com.norvazo.csjlabellib.printer.LabelPrinter();
    private int unit = 0;
    private int mediaLength = 0;
    private int darkness = 999999;

    /**
     * 0 is DPL's inch mode (0.01 in), anything else its metric mode (0.1 mm).
     */
    public void setMeasurementUnit(int unit) {
        this.unit = unit;
    }

    /**
     * In the measurement unit; 0 leaves the printer's own.
     */
    public void setContinuousMediaLength(int length) {
        mediaLength = length;
    }

    /**
     * type 0 is the network, the only one here; returns 0 or the error code.
     */
    public int connect(int type, String address, int port) {
        if (type != 0) {
            return 1101;
        }
        try {
            return printer.connectNetwork(address, port, 5000);
        } catch (PrinterException e) {
            return e.getErrorCode();
        }
    }

    /**
     * 999999 until a darkness is set.
     */
    public int getPrintDarkness() {
        return darkness;
    }

    /**
     * DPL's heat setting, 0 to 30.
     */
    public void setPrintDarkness(int darkness) {
        this.darkness = darkness;
    }

    /**
     * Sends one label job: the design's graphics, the settings, its format records, copies.
     */
    public int print(LabelDesign design, int copies) throws PrinterException {
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        job.writeBytes((byte[]) design.sysio(1002, null));
        StringBuilder head = new StringBuilder(unit == 0 ? "\u0002n\r" : "\u0002m\r");
        if (mediaLength != 0) {
            head.append(String.format(Locale.ROOT, "\u0002c%04d\r", mediaLength));
        }
        head.append("\u0002L\rD11\r");
        if (darkness != 999999) {
            head.append(String.format(Locale.ROOT, "H%02d\r", darkness));
        }
        job.writeBytes(head.toString().getBytes(StandardCharsets.US_ASCII));
        job.writeBytes((byte[]) design.sysio(1001, null));
        job.writeBytes(String.format(Locale.ROOT, "Q%04d\rE\r", copies).getBytes(StandardCharsets.US_ASCII));
        return printer.send(job.toByteArray());
    }

    public int disconnect() {
        return printer.close();
    }
}
