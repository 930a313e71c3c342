package com.norvazo.csjlabellib.e.b;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;

/**
 * USB search of scanAll: lists the attached devices whose first interface is of the printer
 * class (7), the way connectUsb picks them.
 */
final class UsbSearch {
    private Context context;
    private UsbDevice[] devices = new UsbDevice[0];

    UsbSearch(Context context) {
        this.context = context;
    }

    /**
     * The device list is read at once, so the time is not used.
     */
    final void setTimeout(int timeout) {
    }

    /**
     * Reads the device list. Returns 0, or 1101 without a USB manager, as connectUsb does.
     */
    final int start() {
        UsbManager manager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return 1101;
        }
        ArrayList<UsbDevice> printers = new ArrayList<UsbDevice>();
        for (UsbDevice dev : manager.getDeviceList().values()) {
            if (dev.getInterfaceCount() > 0 && dev.getInterface(0).getInterfaceClass() == 7) {
                printers.add(dev);
            }
        }
        this.devices = printers.toArray(new UsbDevice[0]);
        return 0;
    }

    final boolean isRunning() {
        return false;
    }

    final void stop() {
    }

    /**
     * Device names of the printers. status[0] becomes 0, or 1500 when there is none.
     */
    final String[] getIds(int[] status) {
        String[] ids = new String[this.devices.length];
        for (int n = 0; n < ids.length; n++) {
            ids[n] = this.devices[n].getDeviceName();
        }
        status[0] = ids.length > 0 ? 0 : 1500;
        return ids;
    }

    final UsbPrinter[] getPrinters() {
        UsbPrinter[] entries = new UsbPrinter[this.devices.length];
        for (int n = 0; n < entries.length; n++) {
            UsbDevice dev = this.devices[n];
            UsbInterface intf = dev.getInterface(0);
            UsbPrinter entry = new UsbPrinter();
            entry.manufacturer = dev.getManufacturerName() != null ? dev.getManufacturerName() : "";
            entry.product = dev.getProductName() != null ? dev.getProductName() : "";
            entry.model = entry.product;
            entry.address = dev.getDeviceName();
            entry.name = (entry.manufacturer + " " + entry.product).trim();
            entry.deviceId = String.valueOf(dev.getDeviceId());
            entry.interfaceCount = String.valueOf(dev.getInterfaceCount());
            entry.vendorProduct = String.format("%04X:%04X", dev.getVendorId(), dev.getProductId());
            entry.vendorId = dev.getVendorId();
            entry.productId = dev.getProductId();
            entry.interfaceClass = intf.getInterfaceClass();
            entry.interfaceSubclass = intf.getInterfaceSubclass();
            entry.interfaceProtocol = intf.getInterfaceProtocol();
            entry.interfaceName = intf.getName() != null ? intf.getName() : "";
            entries[n] = entry;
        }
        return entries;
    }
}
