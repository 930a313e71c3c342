package com.norvazo.csjlabellib.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.norvazo.csjlabellib.comm.PrinterException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PrinterStub;

@RunWith(RobolectricTestRunner.class)
public class LabelPrinterTest {
    private static final String HOST = "127.0.0.1";
    private final LabelPrinter printer = new LabelPrinter();
    private final String[] message = new String[1];

    @Test
    public void connectsSendsReadsStatusAndCloses() throws Exception {
        PrinterStub stub = PrinterStub.start(new InetSocketAddress(HOST, 0));
        try {
            stub.status = "NYNNNNNY";
            assertEquals(0, printer.connectNetwork(HOST, stub.port, 3000));
            assertEquals(0, printer.send("\u0002L\rE\r".getBytes()));
            assertEquals(0, printer.updateStatus());
            assertEquals(0x40, printer.getStatusBits());
            stub.status = "YNNNNNNN";
            assertEquals(0, printer.updateStatus());
            assertEquals(0x80, printer.getStatusBits());
            assertEquals(0, printer.close());
            assertEquals(Arrays.asList("\u0002L\rE\r"), stub.jobs());
        } finally {
            stub.stop();
        }
    }

    @Test
    public void malformedAddressOrPortGives1101() throws Exception {
        assertEquals(1101, printer.connectNetwork("127.0.0", 9100, 100));
        assertEquals(1101, printer.connectNetwork(HOST, 70000, 100));
    }

    @Test
    public void withNoTimeLimitKeepsTryingUntilThePrinterAnswers() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // Refused for three seconds, then answered.
        Future<Integer> connect = Executors.newSingleThreadExecutor().submit(() -> printer.connectNetwork(HOST, port, -1));
        Thread.sleep(3000);
        PrinterStub stub = PrinterStub.start(new InetSocketAddress(HOST, port));
        try {
            assertEquals(0, (int) connect.get(5, TimeUnit.SECONDS));
            printer.close();
        } finally {
            stub.stop();
        }
    }

    @Test
    public void unansweredPrinterThrowsTheMappedCodeAndTellsWhy() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // Nothing listens there now.
        assertEquals(60002, assertThrows(PrinterException.class,
                () -> printer.connectNetwork(HOST, port, 300)).getErrorCode());
        assertEquals(81101, printer.getErrorMessage(message));
        assertEquals("Socket open error.", message[0]);

        // Accepted by the backlog, never answered.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertEquals(60002, assertThrows(PrinterException.class,
                    () -> printer.connectNetwork(HOST, silent.getLocalPort(), 300)).getErrorCode());
        }
        assertEquals(82102, printer.getErrorMessage(message));
        assertEquals("No response error.", message[0]);
    }
}
