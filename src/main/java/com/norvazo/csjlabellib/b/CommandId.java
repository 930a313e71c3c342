package com.norvazo.csjlabellib.b;

/**
 * Ids of the draw calls LabelBuilder records.
 */
public final class CommandId {
    public static final int idDrawAztec = 1;
    public static final int idDrawBarCode = 2;
    public static final int idDrawBitmap = 3;
    public static final int idDrawCircle = 4;
    public static final int idDrawDataMatrix = 5;
    public static final int idDrawGS1DataBar = 6;
    public static final int idDrawLine = 7;
    public static final int idDrawMaxiCode = 8;
    public static final int idDrawNVBitmap = 9;
    public static final int idDrawPDF417 = 10;
    public static final int idDrawPolygon = 11;
    public static final int idDrawQRCode = 12;
    public static final int idDrawRect = 13;
    public static final int idDrawTextDLFont = 14;
    public static final int idDrawTextLocalFont = 15;
    public static final int idDrawTextPtrFont = 16;
    public static final int idEmbedRawDesignCommand = 17;
    public static final int idFillCircle = 18;
    public static final int idFillPolygon = 19;
    public static final int idFillRect = 20;
}
