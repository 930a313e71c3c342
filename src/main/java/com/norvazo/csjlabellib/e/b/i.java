package com.norvazo.csjlabellib.e.b;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

/**
 * Bluetooth search of scanAll: lists the paired devices.
 */
final class i {
    private BluetoothDevice[] devices = new BluetoothDevice[0];

    /**
     * The paired list is read at once, so the time is not used.
     */
    final void a(int timeout) {
    }

    /**
     * Reads the paired devices. Returns 0, or 1505 without an adapter or with it off.
     */
    final int b() {
        int[] status = new int[1];
        this.devices = a.a(status);
        return status[0] == 1505 ? 1505 : 0;
    }

    final boolean c() {
        return false;
    }

    final void d() {
    }

    /**
     * Addresses of the paired devices. status[0] becomes 0, or 1500 when there is none.
     */
    final String[] a(int[] status) {
        String[] ids = new String[this.devices.length];
        for (int n = 0; n < ids.length; n++) {
            ids[n] = this.devices[n].getAddress();
        }
        status[0] = ids.length > 0 ? 0 : 1500;
        return ids;
    }

    final l[] a() {
        l[] entries = new l[this.devices.length];
        for (int n = 0; n < entries.length; n++) {
            BluetoothDevice device = this.devices[n];
            l entry = new l();
            entry.a = "";
            entry.b = device.getAddress();
            entry.c = device.getName() != null ? device.getName() : "";
            entry.d = String.valueOf(device.getBondState());
            entry.e = String.valueOf(device.getType());
            BluetoothClass btClass = device.getBluetoothClass();
            entry.f = btClass != null ? Integer.toHexString(btClass.getMajorDeviceClass()) : "";
            entry.g = btClass != null ? Integer.toHexString(btClass.getDeviceClass()) : "";
            entry.h = "";
            ParcelUuid[] uuids = device.getUuids();
            if (uuids != null) {
                for (ParcelUuid uuid : uuids) {
                    entry.h += (entry.h.length() > 0 ? "," : "") + uuid;
                }
            }
            entries[n] = entry;
        }
        return entries;
    }
}
