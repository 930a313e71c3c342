package com.ixmelin.caisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.InetSocketAddress;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PrinterStub;

@RunWith(RobolectricTestRunner.class)
public class TicketPrintTest {
    @Test
    public void ticketReachesThePrinterWithALongTitleOnTwoLines() throws Exception {
        // The build points TicketPrint at the stand-in, never the real printer.
        assertEquals("127.0.0.1", System.getProperty("caisse.printer.host"));
        PrinterStub stub = PrinterStub.start(new InetSocketAddress("127.0.0.1", 9100));
        List<String> jobs;
        try {
            Context context = RuntimeEnvironment.getApplication();
            new TicketPrint(context.getCacheDir(), context.getAssets()).print(new JSONObject()
                    .put("spectacle", "Les Fourberies de Scapin en plein air")
                    .put("seance", "Samedi 21h").put("categorie", "Plein")
                    .put("prix_billet", "18 €").put("nom_reservation", "Dupont")
                    .put("num_licence", "").put("nom_compagnie", "Cie")
                    .put("id", "42").put("message", "Merci"));
            jobs = stub.jobs();
        } finally {
            stub.stop();
        }
        assertEquals(1, jobs.size());
        String job = jobs.get(0);
        for (String part : new String[] {
                "\u0002IDbIMG0\rBM", "\u0002L\rD11\rH10\r1Y1100006000002IMG0\r",
                "2211010058005001 avenue Imaginaire - 00000 VILLE\r",
                "1X1100100000350R07500450\r",
                "271100407500400Les Fourberies de Scapin en\r", "271100407500350plein air\r",
                "231101007500310Samedi 21h\r", "221101007500050Billet n°42\r", "Q0001\rE\r"}) {
            assertTrue(part, job.contains(part));
        }
    }
}
