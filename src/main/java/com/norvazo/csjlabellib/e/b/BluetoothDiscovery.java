package com.norvazo.csjlabellib.e.b;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Timed Bluetooth discovery. Found devices arrive by the ACTION_FOUND broadcast on the context's
 * main thread, so the list is guarded by this object's lock.
 */
final class BluetoothDiscovery {
    /** Search time in seconds. */
    int timeout;
    private Context context;
    private BluetoothAdapter adapter;
    private long startTime;
    private boolean registered;
    // Keyed by address, since a device can be reported more than once.
    private final LinkedHashMap<String, BluetoothDevice> found = new LinkedHashMap<String, BluetoothDevice>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                synchronized (BluetoothDiscovery.this) {
                    found.put(device.getAddress(), device);
                }
            }
        }
    };

    BluetoothDiscovery(Context context) {
        this.context = context;
    }

    /**
     * Starts the discovery. Returns 0, 1505 without an adapter or with it off, or 1504 when the
     * discovery does not start.
     */
    final int start() {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        if (this.adapter == null || !this.adapter.isEnabled()) {
            return 1505;
        }
        this.context.registerReceiver(this.receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        this.registered = true;
        this.startTime = System.currentTimeMillis();
        if (!this.adapter.startDiscovery()) {
            stop();
            return 1504;
        }
        return 0;
    }

    /**
     * True while the discovery runs and the time is not over. The first false ends the discovery.
     */
    final boolean isRunning() {
        if (this.adapter == null) {
            return false;
        }
        boolean running = this.adapter.isDiscovering()
                && System.currentTimeMillis() - this.startTime < this.timeout * 1000L;
        if (!running) {
            stop();
        }
        return running;
    }

    private void stop() {
        if (this.registered) {
            this.adapter.cancelDiscovery();
            this.context.unregisterReceiver(this.receiver);
            this.registered = false;
        }
    }

    /**
     * Addresses found. status[0] becomes 0, or 1500 when none was found.
     */
    final synchronized String[] getIds(int[] status) {
        String[] ids = this.found.keySet().toArray(new String[0]);
        status[0] = ids.length > 0 ? 0 : 1500;
        return ids;
    }

    final synchronized BluetoothDevice[] getDevices() {
        return this.found.values().toArray(new BluetoothDevice[0]);
    }

    /**
     * Paired devices. status[0] becomes 0, 1500 when there is none, or 1505 without an adapter or
     * with it off (then the array is empty).
     */
    static BluetoothDevice[] getPairedDevices(int[] status) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            status[0] = 1505;
            return new BluetoothDevice[0];
        }
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        if (bonded != null) {
            devices.addAll(bonded);
        }
        status[0] = devices.isEmpty() ? 1500 : 0;
        return devices.toArray(new BluetoothDevice[0]);
    }
}
