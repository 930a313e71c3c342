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
final class m {
    private Context context;
    private UsbDevice[] devices = new UsbDevice[0];

    m(Context context) {
        this.context = context;
    }

    /**
     * The device list is read at once, so the time is not used.
     */
    final void a(int timeout) {
    }

    /**
     * Reads the device list. Returns 0, or 1101 without a USB manager, as connectUsb does.
     */
    final int b() {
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

    final boolean c() {
        return false;
    }

    final void d() {
    }

    /**
     * Device names of the printers. status[0] becomes 0, or 1500 when there is none.
     */
    final String[] a(int[] status) {
        String[] ids = new String[this.devices.length];
        for (int n = 0; n < ids.length; n++) {
            ids[n] = this.devices[n].getDeviceName();
        }
        status[0] = ids.length > 0 ? 0 : 1500;
        return ids;
    }

    final p[] a() {
        p[] entries = new p[this.devices.length];
        for (int n = 0; n < entries.length; n++) {
            UsbDevice dev = this.devices[n];
            UsbInterface intf = dev.getInterface(0);
            p entry = new p();
            entry.d = dev.getManufacturerName() != null ? dev.getManufacturerName() : "";
            entry.e = dev.getProductName() != null ? dev.getProductName() : "";
            entry.a = entry.e;
            entry.b = dev.getDeviceName();
            entry.c = (entry.d + " " + entry.e).trim();
            entry.f = String.valueOf(dev.getDeviceId());
            entry.g = String.valueOf(dev.getInterfaceCount());
            entry.h = String.format("%04X:%04X", dev.getVendorId(), dev.getProductId());
            entry.i = dev.getVendorId();
            entry.j = dev.getProductId();
            entry.k = intf.getInterfaceClass();
            entry.l = intf.getInterfaceSubclass();
            entry.m = intf.getInterfaceProtocol();
            entry.n = intf.getName() != null ? intf.getName() : "";
            entries[n] = entry;
        }
        return entries;
    }
}
