/*
 * Holds one scan request and runs it on the thread that DeviceScanner.scan starts. It writes into
 * that caller's buffers and count array, and stores the status for getResult once the join has
 * returned. scan first validates the timeout and then chooses by connection type. Type 0 runs
 * scanAll. Types 1 and 2 run scanBluetooth, or list the paired devices when the timeout is 0.
 */
package com.norvazo.csjlabellib.e.b;

import android.bluetooth.BluetoothDevice;

final class ScanThread implements Runnable {
    /**
     * DeviceScanner reads this only after join, which makes the worker's write visible.
     */
    private int result;
    private DeviceScanner scanner;
    private int mode;
    private int timeout;
    private String[] idArray;
    private PrinterInfo[] infoArray;
    private int[] realArrayIndex;

    /**
     * The arrays are kept by reference, so the results are written straight into the caller's own
     * buffers.
     */
    ScanThread(DeviceScanner scanner, int connType, int timeout, String[] idArray, PrinterInfo[] infoArray, int[] realArraySize) {
        this.scanner = scanner;
        this.mode = connType;
        this.timeout = timeout;
        this.idArray = idArray;
        this.infoArray = infoArray;
        this.realArrayIndex = realArraySize;
    }

    public final int getResult() {
        return this.result;
    }

    @Override
    public final void run() {
        this.result = scan();
    }

    private int scan() {
        // The timeout must be 0 to 30. Anything else, or a connection type other than 0, 1 or 2,
        // gives 1101. Example: type 0 with timeout 0 skips scanAll and also ends at 1101, while
        // type 2 with timeout 10 runs scanBluetooth.
        if (this.timeout >= 0 && this.timeout <= 30) {
            if (this.mode == 0) {
                if (this.timeout != 0) {
                    return this.scanner.scanAll(this.timeout, this.idArray, this.infoArray, this.realArrayIndex);
                }
            } else if (this.mode == 1 || this.mode == 2) {
                // With timeout 0, modes 1 and 2 take the paired devices instead of running a timed
                // search.
                if (this.timeout == 0) {
                    if (this.scanner.context != null) {
                        int[] scanResult = new int[1];
                        BluetoothDevice[] btDeviceInfo = BluetoothDiscovery.getPairedDevices(scanResult);
                        if (scanResult[0] == 1505) {
                            return 1007;
                        }
                        if (scanResult[0] == 1504) {
                            return 1008;
                        }

                        int realArraySize = 0;
                        // Devices past the caller's 100 slots are left out.
                        for (int i = 0; i < btDeviceInfo.length && i < this.idArray.length; i++) {
                            // The address serves as the id. Names are copied as returned, null
                            // included, whereas scanBluetooth substitutes empty strings.
                            this.idArray[i] = btDeviceInfo[i].getAddress();
                            this.infoArray[i] = new PrinterInfo();
                            this.infoArray[i].model = "";
                            this.infoArray[i].address = btDeviceInfo[i].getAddress();
                            this.infoArray[i].name = btDeviceInfo[i].getName();
                            realArraySize++;
                        }
                        this.realArrayIndex[0] = realArraySize;

                        // No paired devices gives 1106 with a count of 0.
                        return realArraySize > 0 ? 0 : 1106;
                    } else {
                        return 1006;
                    }
                }
                return this.scanner.scanBluetooth(this.timeout, this.idArray, this.infoArray, this.realArrayIndex);
            }
            return 1101;
        }

        return 1101;
    }
}
