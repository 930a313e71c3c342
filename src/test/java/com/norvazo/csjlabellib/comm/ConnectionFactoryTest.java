/*
 * Tests ConnectionFactory.createConnection under Robolectric for connection types 2, 7 and 8. For
 * type 2, the USB device is registered with ShadowUsbManager twice. Without permission the call
 * must fail with error 1002, and with permission it must open, write and close. For types 7 and 8,
 * the call needs only an address string once BLUETOOTH_CONNECT is granted and the adapter is
 * enabled. Every connection that opens must leave its port state at 0 after close.
 */
package com.norvazo.csjlabellib.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
public class ConnectionFactoryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectionFactory factory = ConnectionFactory.getInstance();

    @Test
    public void usbOpensOnlyWithPermission() throws Exception {
        // A single interface with one bulk endpoint per direction: 0x81 has the USB IN direction
        // bit set and 0x01 is OUT, each with a 64-byte maximum packet size.
        UsbInterface intf = new UsbInterface(0, 0, "", 7, 1, 2);
        intf.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "", 0, 0);
        config.setInterfaces(new Parcelable[] {intf});
        // The device is built around that one configuration, so the factory can find both bulk
        // endpoints through it.
        UsbDevice device = new UsbDevice.Builder("/dev/usb1", 7568, 1, 0, 0, 0, "", "",
                "1", new UsbConfiguration[] {config}, "", false, false, false, false, false).build(new IUsbSerialReader.Default());
        ShadowUsbManager usb = shadowOf(app.getSystemService(UsbManager.class));

        // The false flag registers the device without granting permission, so createConnection
        // must refuse before opening anything.
        usb.addOrUpdateUsbDevice(device, false);
        assertEquals(1002, assertThrows(CommException.class,
                () -> factory.createConnection(2, device.getDeviceName(), 0, app, device, 100)).getErrorCode());

        // Registering the same device again with true grants permission, and the identical call is
        // now expected to succeed.
        usb.addOrUpdateUsbDevice(device, true);
        PrinterConnection connection = factory.createConnection(2, device.getDeviceName(), 0, app, device, 100);
        connection.write(new byte[] {2, 'L'});
        connection.close();
        // close must return the port to state 0.
        assertEquals(0, connection.port.getState());
    }

    @Test
    public void bluetoothOpensInsecureAndSecureSockets() throws Exception {
        // Both preconditions are set up front; the loop below assumes neither fails.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        for (int type : new int[] {7, 8}) {
            // The context and USB device are null here, so these types must work from the address
            // string alone.
            PrinterConnection connection = factory.createConnection(type, "00:01:90:12:34:56", 0, null, null, 100);
            connection.write(new byte[] {2, 'L'});
            // Nothing sends data back on this socket, so reading into an 8-byte buffer is expected
            // to return 0 bytes.
            assertEquals(0, connection.read(new byte[8]));
            connection.close();
            assertEquals(0, connection.port.getState());
        }
    }
}
