/*
 * Tests DeviceScanner.scan, which returns found addresses, reports a result code through a
 * one-element array and keeps details for getLastResults. The Bluetooth cases cover bonded devices
 * returned without discovery, discovery fed by an ACTION_FOUND broadcast, and cleanup of discovery
 * and receivers afterwards. Other cases cover the cap of one hundred devices, a network scan that
 * reaches PrinterStub, and error codes for a missing context, an out-of-range second argument and
 * a disabled adapter.
 */
package com.norvazo.csjlabellib.e.b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import stubs.PrinterStub;

@RunWith(RobolectricTestRunner.class)
public class DeviceScannerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final DeviceScanner scanner = new DeviceScanner();
    /**
     * Starts at -1 so that a scan which never writes its code cannot pass as 0.
     */
    private final int[] status = {-1};

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter).setEnabled(true);
        // Required before scanning; errorCodes shows that a scanner without a context reports
        // 1006.
        scanner.setContext(app);
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // Every fake device gets the same class-of-device value, so the tests differ only in
        // address and name.
        shadowOf(device).setBluetoothClass(new BluetoothClass(0x0680));
        return device;
    }

    @Test
    public void findsPairedAndDiscoveredPrinters() throws Exception {
        shadowOf(adapter).setBondedDevices(Collections.singleton(device("00:01:90:00:00:01", "Paired")));
        // With a second argument of 0 the scan returns the bonded device at once, without starting
        // discovery.
        assertArrayEquals(new String[]{"00:01:90:00:00:01"}, scanner.scan(1, 0, status));
        assertEquals(0, status[0]);
        assertEquals("Paired", DeviceScanner.getLastResults()[0].name);

        // The scan blocks its caller, so it runs here on another thread while this main thread
        // delivers the broadcast.
        String[][] ids = new String[1][];
        // The bonded device from above is still registered, yet only the discovered one is
        // expected back, so a discovering scan must not add bonded devices.
        Thread thread = new Thread(() -> ids[0] = scanner.scan(1, 1, status));
        thread.start();
        // Waits for discovery to start so the broadcast is not sent before the scanner has
        // registered its receiver; the isAlive check stops the wait if the scan ends early.
        while (thread.isAlive() && !adapter.isDiscovering()) {
            Thread.sleep(10);
        }
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:01:90:00:00:02", "Found")));
        // The broadcast is only delivered to the scanner's receiver when the main looper is idled
        // here.
        shadowOf(Looper.getMainLooper()).idle();
        thread.join();
        assertArrayEquals(new String[]{"00:01:90:00:00:02"}, ids[0]);
        assertEquals(0, status[0]);
        assertEquals("Found", DeviceScanner.getLastResults()[0].name);
        // Once scan returns, discovery must have been cancelled and every receiver it registered
        // removed.
        assertFalse(adapter.isDiscovering());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void moreThanAHundredDevicesGiveAnEmptyListNotACrash() {
        Set<BluetoothDevice> paired = new HashSet<>();
        // Formatting n from 0 to 100 as two hex digits gives 101 distinct addresses, one more than
        // the limit.
        for (int n = 0; n < 101; n++) {
            paired.add(device(String.format("00:01:90:00:01:%02X", n), "Paired"));
        }
        shadowOf(adapter).setBondedDevices(paired);
        // Over the limit, both the returned array and getLastResults are empty rather than
        // truncated.
        assertEquals(0, scanner.scan(0, 1, status).length);
        assertEquals(0, DeviceScanner.getLastResults().length);
    }

    @Test
    public void scanAllFindsThePrinterOnTheNetwork() throws Exception {
        // The test JVM has a network namespace of its own (netns/bin/java), where 10.77.0.2 is.
        PrinterStub printer = PrinterStub.start(new InetSocketAddress("10.77.0.2", 9100));
        try {
            // A first argument of 0 with a 10 limit reaches the stub, whose version line becomes
            // the result's model and whose searchType is 2.
            assertArrayEquals(new String[]{"10.77.0.2"}, scanner.scan(0, 10, status));
        } finally {
            printer.stop();
        }
        assertEquals(0, status[0]);
        assertEquals("AB1234CD", DeviceScanner.getLastResults()[0].model);
        assertEquals(2, DeviceScanner.getLastResults()[0].searchType);
    }

    @Test
    public void errorCodes() {
        // A new scanner never given a context.
        new DeviceScanner().scan(1, 0, status);
        assertEquals(1006, status[0]);
        // Both 31 and -1 are rejected with 1101, while 0, 1 and 10 are accepted elsewhere in this
        // class.
        scanner.scan(1, 31, status);
        assertEquals(1101, status[0]);
        scanner.scan(1, -1, status);
        assertEquals(1101, status[0]);
        // With the adapter off, 1007 is reported whether the second argument is 0 or 5.
        shadowOf(adapter).setEnabled(false);
        scanner.scan(1, 0, status);
        assertEquals(1007, status[0]);
        scanner.scan(1, 5, status);
        assertEquals(1007, status[0]);
    }
}
