package com.norvazo.csjlabellib.b;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The design engine: each draw call becomes one DPL format record (UTF-8, ending in CR). x is
 * the record's column and y its row, in the label's units. Graphics the records name are kept
 * apart, as they must reach the printer before the label format.
 */
public class DesignEngine {
    private final ByteArrayOutputStream records = new ByteArrayOutputStream();
    private final ByteArrayOutputStream graphics = new ByteArrayOutputStream();
    private int imageCount = 0;

    /**
     * The format records, in call order (sysio 1001).
     */
    public byte[] getFormatRecords() {
        return records.toByteArray();
    }

    /**
     * The graphic downloads the records name (sysio 1002).
     */
    public byte[] getGraphics() {
        return graphics.toByteArray();
    }

    private int record(String format, Object... args) {
        records.writeBytes(String.format(Locale.ROOT, format, args).getBytes(StandardCharsets.UTF_8));
        records.write('\r');
        return 0;
    }

    /**
     * Printer-font text: i2 rotation (1-4), i5 font id, i3 and i4 width and height multipliers,
     * i1 the size field, i6 x, i7 y; i has no DPL field.
     */
    public int drawTextPtrFont(String s, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
        return record("%d%d%d%d%03d%04d%04d%s", i2, i5, i3, i4, i1, i7, i6, s);
    }

    /**
     * Linear barcode, the slots of the text above: i5 the DPL barcode id as a character ('E' is
     * Code 128), i3 and i4 wide and narrow bar widths, i1 the height.
     */
    public int drawBarCode(String s, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
        return record("%d%c%d%d%03d%04d%04d%s", i2, (char) i5, i3, i4, i1, i7, i6, s);
    }

    /**
     * Aztec. The 2-D codes share i rotation, i1 module size, i4 x, i5 y; here i2 is the ECI
     * flag, i3 the size / error correction code (0 is automatic).
     */
    public int drawAztec(String s, int i, int i1, int i2, int i3, int i4, int i5) {
        return record("%dW1f%d%d000%04d%04d%d%03d%s", i, i1, i1, i5, i4, i2, i3, s);
    }

    /**
     * DataMatrix: i2 the ECC level (200 for ECC 200), i3 the rows and columns (0 is automatic).
     */
    public int drawDataMatrix(String s, int i, int i1, int i2, int i3, int i4, int i5) {
        return record("%dW1c%d%d000%04d%04d%03d000%03d%03d%s", i, i1, i1, i5, i4, i2, i3, i3, s);
    }

    /**
     * PDF417, not truncated: i2 the security level, i3 the columns; aspect and rows automatic.
     */
    public int drawPDF417(String s, int i, int i1, int i2, int i3, int i4, int i5) {
        return record("%dz%d%d000%04d%04dF%d0000%02d%s", i, i1, i1, i5, i4, i2, i3, s);
    }

    /**
     * QR code in automatic input mode: i2 error correction 0-3 (L, M, Q, H), i3 the model.
     */
    public int drawQRCode(String s, int i, int i1, int i2, int i3, int i4, int i5) {
        return record("%dW1d%d%d000%04d%04d%d%cA,%s", i, i1, i1, i5, i4, i3, "LMQH".charAt(i2), s);
    }

    /**
     * MaxiCode at column cl and row ll: the mode, then the fields joined by commas.
     */
    public int drawMaxiCode(String[] ss, int cl, int ll, int mode) {
        return record("1u00000%04d%04d%d%s", ll, cl, mode, String.join(",", ss));
    }

    /**
     * GS1 DataBar: i rotation, i1 the type as a character ('R' DataBar-14, 'E' Expanded...), i2
     * the module size, i3 x, i4 y; the parts (linear | composite) joined by '|'.
     */
    public int drawGS1DataBar(String[] ss, int i, int i1, int i2, int i3, int i4) {
        return record("%dW1k00000%04d%04d%c%d%s", i, i4, i3, (char) i1, i2, String.join("|", ss));
    }

    /**
     * Line at any angle from (x1, y1) to (x2, y2), i4 thick.
     */
    public int drawLine(int x1, int y1, int x2, int y2, int i4) {
        return record("1X11000%04d%04dL%04d%04d%04d", y1, x1, y2, x2, i4);
    }

    /**
     * Box: t the top and bottom thickness, s the sides'.
     */
    public int drawRect(int x, int y, int width, int height, int t, int s) {
        return record("1X11000%04d%04db%04d%04d%04d%04d", y, x, width, height, t, s);
    }

    /**
     * Rectangle filled with pattern i5 (1 solid), given by its opposite corner.
     */
    public int fillRect(int x, int y, int width, int height, int i5) {
        return record("1X11%03d%04d%04dR%04d%04d", i5, y, x, y + height, x + width);
    }

    /**
     * Circle around (x, y), border 1, filled with pattern fill (0 none).
     */
    public int fillCircle(int x, int y, int radius, int fill) {
        return record("1X11%03d%04d%04dC0001%04d", fill, y, x, radius);
    }

    /**
     * Polygon filled with pattern fill (0 none): the first point, border 1, then the others.
     */
    public int fillPolygon(int fill, int[] px, int[] py) {
        StringBuilder points = new StringBuilder();
        for (int k = 1; k < px.length; k++) {
            points.append(String.format(Locale.ROOT, "%04d%04d", py[k], px[k]));
        }
        return record("1X11%03d%04d%04dP0001%s", fill, py[0], px[0], points);
    }

    /**
     * Text in a font stored in the printer: s1 its id (e.g. S50), i1 the point size, then the
     * slots of the printer-font text without the font id.
     */
    public int drawTextDLFont(String s, int i, String s1, int i1, int i2, int i3, int i4, int i5, int i6) {
        return record("%d9%d%d%s%04d%04dP%03dP%03d%s", i2, i3, i4, s1, i6, i5, i1, i1, s);
    }

    /**
     * Image stored in the printer; DPL's record has no width or height.
     */
    public int drawNVBitmap(String filename, int x, int y, int width, int height) {
        return record("1Y11000%04d%04d%s", y, x, filename);
    }

    /**
     * Image file, sent at its own pixel size: i2, i3, i4 and resolution have no DPL field.
     * Returns 1101 when the file can't be read as an image.
     */
    public int drawBitmap(String filename, int x, int y, int i2, int i3, int i4, int resolution, int rotation) {
        Bitmap bm;
        try (FileInputStream in = new FileInputStream(filename)) {
            bm = BitmapFactory.decodeStream(in);
        } catch (IOException ex) {
            bm = null;
        }
        if (bm == null) {
            return 1101;
        }
        return image(bm, x, y, rotation, 1, 1);
    }

    /**
     * Text drawn with the typeface at i1 points (resolution dots an inch), then sent as an image:
     * i3 and i4 multipliers, i5 x, i6 y; rotation takes i2's place, i has no DPL field.
     */
    public int drawTextLocalFont(String text, Typeface typeface, int i, int i1, int i2, int i3, int i4, int i5,
                                 int i6, int resolution, int rotation) {
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        paint.setTextSize(i1 * resolution / 72f);
        Bitmap bm = Bitmap.createBitmap((int) Math.ceil(paint.measureText(text)),
                (int) Math.ceil(paint.descent() - paint.ascent()), Bitmap.Config.ARGB_8888);
        new Canvas(bm).drawText(text, 0, -paint.ascent(), paint);
        return image(bm, i5, i6, rotation, i3, i4);
    }

    /**
     * Raw design bytes, passed on as they are.
     */
    public int embedRawDesignCommand(byte[] bytes) {
        records.writeBytes(bytes);
        return 0;
    }

    /**
     * Queues the bitmap as a monochrome BMP download (module D) and records the image field.
     */
    private int image(Bitmap bm, int x, int y, int rotation, int wm, int hm) {
        String name = "IMG" + imageCount++;
        int w = bm.getWidth(), h = bm.getHeight(), stride = (w + 31) / 32 * 4;
        ByteBuffer bmp = ByteBuffer.allocate(62 + stride * h).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(62 + stride * h).putInt(0).putInt(62)
                .putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 1)
                .putInt(0).putInt(stride * h).putInt(0).putInt(0).putInt(2).putInt(0)
                .putInt(0xFFFFFF).putInt(0);  // palette: 0 white, 1 black
        int[] px = new int[w];
        for (int row = h - 1; row >= 0; row--) {  // BMP rows go bottom up
            bm.getPixels(px, 0, w, 0, row, w, 1);
            byte[] line = new byte[stride];
            for (int col = 0; col < w; col++) {
                int p = px[col];
                // Dark opaque pixels print.
                if (Color.alpha(p) > 127 && Color.red(p) + Color.green(p) + Color.blue(p) < 384) {
                    line[col / 8] |= 0x80 >> (col % 8);
                }
            }
            bmp.put(line);
        }
        graphics.writeBytes(("\u0002IDb" + name + "\r").getBytes(StandardCharsets.US_ASCII));
        graphics.writeBytes(bmp.array());
        return record("%dY%d%d000%04d%04d%s", rotation, wm, hm, y, x, name);
    }
}
