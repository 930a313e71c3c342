package com.norvazo.csjlabellib.c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;

import com.norvazo.csjlabellib.b.Command;
import com.norvazo.csjlabellib.b.CommandId;
import com.norvazo.sdk.labelprint.LabelDesign;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Real image decoding and text drawing.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class LabelBuilderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eachElementGivesItsRecord() throws Exception {
        // 10 x 2 pixels, black but for the top row's first eight.
        BufferedImage img = new BufferedImage(10, 2, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) img.setRGB(x, 0, -1);
        File png = tmp.newFile("logo.png");
        ImageIO.write(img, "png", png);

        LabelDesign design = new LabelDesign();
        design.drawTextPtrFont("Ptr", 1, 10, 2, 1, 1, 3, 340, 750);
        design.drawTextDLFont("DL", 1, "S50", 12, 1, 2, 2, 20, 30);
        design.drawTextLocalFont("Local", Typeface.DEFAULT, 1, 10, 1, 1, 1, 40, 50);
        design.drawLine(1, 2, 3, 4, 5);
        design.drawRect(10, 20, 300, 400, 3);
        design.fillRect(390, 0, 65, 750, 1);
        design.drawCircle(100, 200, 50);
        design.fillCircle(100, 200, 50, 2);
        design.drawPolygon(new int[] {1, 2, 3}, new int[] {4, 5, 6});
        design.fillPolygon(new int[] {1, 2, 3}, new int[] {4, 5, 6}, 1);
        design.drawBitmap(png.getPath(), 2, 600, 0, 500, 20);
        design.drawNVBitmap("LOGO", 7, 8, 0, 0);
        design.drawBarCode("12345", 1, 100, 1, 3, 1, 'E', 10, 20);
        design.drawQRCode("qr", 1, 4, 3, 2, 30, 40);
        design.drawDataMatrix("dm", 1, 4, 200, 0, 30, 40);
        design.drawPDF417("pdf", 1, 2, 1, 4, 30, 40);
        design.drawAztec("az", 1, 4, 0, 0, 30, 40);
        design.drawMaxiCode(new String[] {"840", "Maxi"}, 10, 20, 2);
        design.drawGS1DataBar(new String[] {"0123", "cc"}, 1, 'E', 2, 30, 40);
        design.embedRawDesignCommand("ySU8\r".getBytes(StandardCharsets.US_ASCII));

        assertEquals(String.join("\r",
                "231101007500340Ptr",
                "1922S5000300020P012P012DL",
                "1Y1100000500040IMG0",
                "1X1100000020001L000400030005",
                "1X1100000200010b0300040000030003",
                "1X1100100000390R07500455",
                "1X1100002000100C00010050",
                "1X1100202000100C00010050",
                "1X1100000040001P00010005000200060003",
                "1X1100100040001P00010005000200060003",
                "1Y1100006000002IMG1",
                "1Y1100000080007LOGO",
                "1E311000020001012345",
                "1W1d44000004000302HA,qr",
                "1W1c4400000400030200000000000dm",
                "1z2200000400030F1000004pdf",
                "1W1f44000004000300000az",
                "1u00000002000102840,Maxi",
                "1W1k0000000400030E20123|cc",
                "ySU8", ""),
                new String((byte[]) design.sysio(1001, null), StandardCharsets.UTF_8));

        // The graphics: the drawn text, then the 1-bit image, bottom row first.
        byte[] graphics = (byte[]) design.sysio(1002, null);
        String head = "\u0002IDbIMG1\rBM";
        int at = new String(graphics, StandardCharsets.ISO_8859_1).indexOf(head) + head.length() - 2;
        assertArrayEquals(new byte[] {-1, (byte) 0xC0, 0, 0, 0, (byte) 0xC0, 0, 0},
                Arrays.copyOfRange(graphics, at + 62, at + 70));

        List<?> calls = (List<?>) design.sysio(2001, null);
        assertEquals(20, calls.size());
        assertEquals(CommandId.idEmbedRawDesignCommand, ((Command) calls.get(19)).id);
    }

    @Test
    public void anUnreadableImageGivesAnErrorCode() {
        LabelBuilder builder = new LabelBuilder();
        assertEquals(1101, builder.drawBitmap("/no/such.png", 0, 0, 0, 0, 0));
        assertEquals(1101, ((Command) ((List<?>) builder.sysio(2001, null)).get(0)).result);
    }
}
