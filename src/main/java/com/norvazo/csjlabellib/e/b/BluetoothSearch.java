package com.norvazo.csjlabellib.e.b;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

/**
 * Bluetooth search of scanAll: lists the paired devices.
 */
final class BluetoothSearch {
    private BluetoothDevice[] devices = new BluetoothDevice[0];

    /**
     * The paired list is read at once, so the time is not used.
     */
    final void setTimeout(int timeout) {
    }

    /**
     * Reads the paired devices. Returns 0, or 1505 without an adapter or with it off.
     */
    final int start() {
        int[] status = new int[1];
        this.devices = BluetoothDiscovery.getPairedDevices(status);
        return status[0] == 1505 ? 1505 : 0;
    }

    final boolean isRunning() {
        return false;
    }

    final void stop() {
    }

    /**
     * Addresses of the paired devices. status[0] becomes 0, or 1500 when there is none.
     */
    final String[] getIds(int[] status) {
        String[] ids = new String[this.devices.length];
        for (int n = 0; n < ids.length; n++) {
            ids[n] = this.devices[n].getAddress();
        }
        status[0] = ids.length > 0 ? 0 : 1500;
        return ids;
    }

    final BluetoothPrinter[] getPrinters() {
        BluetoothPrinter[] entries = new BluetoothPrinter[this.devices.length];
        for (int n = 0; n < entries.length; n++) {
            BluetoothDevice device = this.devices[n];
            BluetoothPrinter entry = new BluetoothPrinter();
            entry.model = "";
            entry.address = device.getAddress();
            entry.name = device.getName() != null ? device.getName() : "";
            entry.bondState = String.valueOf(device.getBondState());
            entry.type = String.valueOf(device.getType());
            BluetoothClass btClass = device.getBluetoothClass();
            entry.majorClass = btClass != null ? Integer.toHexString(btClass.getMajorDeviceClass()) : "";
            entry.deviceClass = btClass != null ? Integer.toHexString(btClass.getDeviceClass()) : "";
            entry.uuids = "";
            ParcelUuid[] uuids = device.getUuids();
            if (uuids != null) {
                for (ParcelUuid uuid : uuids) {
                    entry.uuids += (entry.uuids.length() > 0 ? "," : "") + uuid;
                }
            }
            entries[n] = entry;
        }
        return entries;
    }
}
