/*
 * Wraps a DesignEngine so that each drawing call is also logged. Every public draw or fill method
 * passes its arguments to the matching engine method. It then appends a Command holding a
 * CommandId, the engine's int result and the arguments in an Object array, and returns that same
 * result. Overloads of drawBitmap and drawTextLocalFont fill in default values and delegate to the
 * fullest form, so each call still yields exactly one record. The engine and the list are made
 * once per builder and shared by all calls. sysio is the read-back path to engine data and to the
 * log itself.
 */
package com.norvazo.csjlabellib.c;

import android.graphics.Typeface;

import com.norvazo.csjlabellib.b.Command;
import com.norvazo.csjlabellib.b.CommandId;
import com.norvazo.csjlabellib.b.DesignEngine;

import java.util.ArrayList;

/**
 * 通过引擎生成标签设计命令，并把每次调用记录到命令列表中。
 *
 */
public class LabelBuilder {
    private DesignEngine engine = null;
    /**
     * Holds one Command per draw call, in call order. Nothing in this class clears it, so it grows for
     * the builder's whole life.
     */
    private ArrayList commands;

    /**
     * Each builder gets its own empty command list and its own engine, so records from two
     * builders never mix.
     */
    public LabelBuilder() {
        this.commands = new ArrayList();


        engine = new DesignEngine();


    }

    public int drawAztec(String s, int i, int i1, int i2, int i3, int i4, int i5) {

        // The engine call comes first because its result is stored in the Command. A record is
        // added whatever value the engine returns.
        int out = engine.drawAztec(s, i,  i1,  i2,  i3,  i4,  i5);
        commands.add(new Command(CommandId.idDrawAztec, out,
                new Object[] { s, i,  i1,  i2,  i3,  i4, i5}));
        return out;

    }

    public int drawBarCode(String s, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
        int out = engine.drawBarCode(s, i,  i1,  i2,  i3,  i4,  i5,  i6,  i7);
        commands.add(new Command(CommandId.idDrawBarCode, out,
                new Object[] { s, i,  i1,  i2,  i3,  i4, i5,  i6,  i7}));
        return out;
    }

    public int drawBitmap(String filename, int x, int y, int i2, int i3, int i4) {
        // Uses resolution 203 and rotation 1. For example, drawBitmap("f", 10, 20, a, b, c)
        // becomes drawBitmap("f", 10, 20, a, b, c, 203, 1). Only that eight-argument form appends,
        // so the log gets a single idDrawBitmap record holding all eight values.
        return drawBitmap(filename,  x,  y,  i2,  i3,  i4,  203,  1);

    }

    public int drawBitmap(String filename, int x, int y, int i2, int i3, int i4, int resolution, int rotation) {

        int out = this.engine.drawBitmap(filename,  x,  y,  i2,  i3,  i4,  resolution,  rotation);
        commands.add(new Command(CommandId.idDrawBitmap, out,
                new Object[] { filename, x,  y, i2,  i3,  i4,  resolution,  rotation}));
        return out;

    }

    public int drawCircle(int x, int y, int radius) {

        // The engine's fillCircle, with 0 as the last argument. The record keeps only three
        // arguments.
        int out = this.engine.fillCircle(x, y, radius, 0);
        commands.add(new Command(CommandId.idDrawCircle, out, new Object[]{x, y, radius}));
        return out;


    }

    public int drawDataMatrix(String s, int i, int i1, int i2, int i3, int i4, int i5) {
        int out = engine.drawDataMatrix(s, i,  i1,  i2,  i3,  i4,  i5);
        commands.add(new Command(CommandId.idDrawDataMatrix, out,
                new Object[] { s, i,  i1,  i2,  i3,  i4, i5}));
        return out;
    }

    public int drawGS1DataBar(String[] ss, int i, int i1, int i2, int i3, int i4) {

        int out = this.engine.drawGS1DataBar(ss, i,  i1,  i2,  i3,  i4);
        // The String array ss goes into the record as the same reference, so later changes the
        // caller makes to its elements show up in the stored Command.
        commands.add(new Command(CommandId.idDrawGS1DataBar, out,
                new Object[] { ss, i, i1, i2, i3, i4 }));
        return out;

    }

    public int drawLine(int x1, int y1, int x2, int y2, int i4) {

        int out = this.engine.drawLine(x1, y1, x2, y2, i4);
        commands.add(new Command(CommandId.idDrawLine, out,
                new Object[] { x1, y1, x2, y2, i4}));
        return out;

    }

    public int drawMaxiCode(String[] ss, int cl, int ll, int mode) {

        int out = this.engine.drawMaxiCode(ss, cl, ll, mode);
        commands.add(new Command(CommandId.idDrawMaxiCode, out,
                new Object[] { ss, cl, ll, mode}));
        return out;

    }

    public int drawNVBitmap(String filename, int x, int y, int width, int height) {

        int out = this.engine.drawNVBitmap(filename, x, y, width, height);
        commands.add(new Command(CommandId.idDrawNVBitmap, out, new Object[]{filename, x, y, width, height}));
        return out;

    }

    public int drawPDF417(String s, int i, int i1, int i2, int i3, int i4, int i5) {
        int out = this.engine.drawPDF417(s, i,  i1,  i2,  i3,  i4,  i5);
        commands.add(new Command(CommandId.idDrawPDF417, out,
                new Object[] { s, i,  i1,  i2,  i3,  i4, i5}));
        return out;
    }

    public int drawPolygon(int[] px, int[] py) {

        // Passes 0 as the engine's first argument, where fillPolygon passes the caller's value.
        // The record stores only the two coordinate arrays, by reference.
        int out = this.engine.fillPolygon(0, px, py);
        commands.add(new Command(CommandId.idDrawPolygon, out, new Object[] { px, py}));
        return out;

    }

    public int drawQRCode(String s, int i, int i1, int i2, int i3, int i4, int i5) {
        int out = engine.drawQRCode(s, i,  i1,  i2,  i3,  i4,  i5);

        commands.add(new Command(CommandId.idDrawQRCode, out,
                new Object[] { s, i,  i1,  i2,  i3,  i4, i5}));
        return out;
    }


    public int drawRect(int x, int y, int width, int height, int lineWidth) {

        // lineWidth is given to the engine for both of its last two parameters. The record copies
        // that shape, so it holds six values with lineWidth twice.
        int out = this.engine.drawRect(x, y, width, height, lineWidth, lineWidth);
        commands.add(new Command(CommandId.idDrawRect, out, new Object[]{x, y, width, height, lineWidth, lineWidth}));
        return out;


    }

    public int drawTextDLFont(String s, int i, String s1, int i1, int i2, int i3, int i4, int i5, int i6) {


        int out = this.engine.drawTextDLFont(s, i,  s1,  i1,  i2,  i3,  i4,  i5,  i6);
        commands.add(new Command(CommandId.idDrawTextDLFont, out,
                new Object[] { s, i, s1, i1, i2, i3, i4, i5, i6}));
        return out;

    }

    public int drawTextLocalFont(String text, Typeface typeface, int i, int i1, int i2, int i3, int i4, int i5, int i6) {

        // Adds resolution 203, and the next overload adds rotation 1. A four-level call chain
        // therefore ends in one idDrawTextLocalFont record with eleven values.
        return drawTextLocalFont(text,  typeface,  i,  i1,  i2,  i3,  i4,  i5,  i6,203);

    }
    public int drawTextLocalFont(String text, Typeface typeface, int i, int i1, int i2, int i3, int i4, int i5, int i6,int resolution) {

        return drawTextLocalFont( text,  typeface,  i,  i1,  i2,  i3,  i4,  i5,  i6,resolution,1);

    }
    public int drawTextLocalFont(String text, Typeface typeface, int i, int i1, int i2, int i3, int i4, int i5, int i6,int resolution,int rotation) {


        int out = this.engine.drawTextLocalFont(text,  typeface,  i,  i1,  i2,  i3,  i4,  i5,  i6,resolution,rotation);
        // The Typeface object itself is stored among the arguments, next to the text and the
        // numeric values.
        commands.add(new Command(CommandId.idDrawTextLocalFont, out,
                new Object[] { text, typeface, i, i1, i2, i3, i4, i5, i6,resolution,rotation}));
        return out;

    }

    public int drawTextPtrFont(String s, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {


        int out = this.engine.drawTextPtrFont(s, i,  i1,  i2,  i3,  i4,  i5,  i6,  i7);
        commands.add(new Command(CommandId.idDrawTextPtrFont, out,
                new Object[] { s, i, i1, i2, i3, i4, i5, i6, i7}));

        return out;


    }

    public int embedRawDesignCommand(byte[] bytes) {

        int out = this.engine.embedRawDesignCommand(bytes);
        // The byte array is stored by reference inside a one-element Object array, not copied.
        commands.add(new Command(CommandId.idEmbedRawDesignCommand, out, new Object[]{bytes}));
        return out;


    }

    public int fillCircle(int x, int y, int i3, int i4) {

        int out = this.engine.fillCircle(x, y, i3, i4);
        commands.add(new Command(CommandId.idFillCircle, out, new Object[]{x, y, i3, i4}));
        return out;


    }

    public int fillPolygon(int[] px, int[] py, int i3) {

        // The engine takes i3 before the arrays, but the record lists it last. Code that reads
        // idFillPolygon arguments must use the order px, py, i3.
        int out = this.engine.fillPolygon(i3, px, py);
        commands.add(new Command(CommandId.idFillPolygon, out, new Object[]{px, py, i3}));
        return out;

    }

    public int fillRect(int x, int y, int width, int height, int i5) {

        int out = engine.fillRect(x,  y,  width,  height, i5);
        commands.add(new Command(CommandId.idFillRect, out,
                new Object[] { x,y,width,height, i5 }));
        return out;
    }

    public Object sysio(int i, byte[] b) {
        // The code i picks what is returned. The byte array b is not read by any of the three
        // cases.
        switch(i) {
            case 1001:
                return engine.getFormatRecords();

            case 1002:
                return engine.getGraphics();
            case 2001:
                // Returns the live list, not a copy. Anything the caller adds or removes changes
                // this builder's log and what later calls append to.
                return this.commands;
        }

        // Any code other than 1001, 1002 or 2001 gives null, so callers must check for it.
        return null;
    }

}
