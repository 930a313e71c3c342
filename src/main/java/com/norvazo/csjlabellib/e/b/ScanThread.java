package com.norvazo.csjlabellib.e.b;

import android.bluetooth.BluetoothDevice;

/**
 * Runs one scan on its own thread, filling the caller's arrays, and keeps the status for getResult
 * after join.
 */
final class ScanThread implements Runnable {
    private int result;
    private DeviceScanner scanner;
    private int mode;
    private int param;
    private String[] idArray;
    private s[] infoArray;
    private int[] realArrayIndex;

    ScanThread(DeviceScanner scanner, int connType, int timeout, String[] idArray, s[] infoArray, int[] realArraySize) {
        this.scanner = scanner;
        this.mode = connType;
        this.param = timeout;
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
        // Timeout must be 0 to 30. Anything else, an unknown mode, or mode 0 with timeout 0 gives
        // 1101.
        if (this.param >= 0 && this.param <= 30) {
            if (this.mode == 0) {
                if (this.param != 0) {
                    return this.scanner.scanAll(this.param, this.idArray, this.infoArray, this.realArrayIndex);
                }
            } else if (this.mode == 1 || this.mode == 2) {
                // With timeout 0, modes 1 and 2 take the devices from a.a instead of running a
                // timed search.
                if (this.param == 0) {
                    if (this.scanner.context != null) {
                        a t_scanner = new a(this.scanner.context);
                        int[] scanResult = new int[1];
                        BluetoothDevice[] btDeviceInfo = a.a(scanResult);
                        // Same code mapping as scanBluetooth: 1505 gives 1007 and 1504 gives 1008.
                        if (scanResult[0] == 1505) {
                            return 1007;
                        }
                        if (scanResult[0] == 1504) {
                            return 1008;
                        }

                        int realArraySize = 0;
                        // Devices past the caller's 100 slots are left out.
                        for (int i = 0; i < btDeviceInfo.length && i < this.idArray.length; i++) {
                            this.idArray[i] = btDeviceInfo[i].getAddress();
                            this.infoArray[i] = new s();
                            this.infoArray[i].a = "";
                            this.infoArray[i].b = btDeviceInfo[i].getAddress();
                            this.infoArray[i].c = btDeviceInfo[i].getName();
                            realArraySize++;
                            String addr = btDeviceInfo[i].getAddress();
                            String name = btDeviceInfo[i].getName();
                            int bondState = btDeviceInfo[i].getBondState();
                            // A device may report no Bluetooth class.
                            if (btDeviceInfo[i].getBluetoothClass() != null) {
                                int contents = btDeviceInfo[i].getBluetoothClass().describeContents();
                                int deviceClass = btDeviceInfo[i].getBluetoothClass().getDeviceClass();
                                int majorClass = btDeviceInfo[i].getBluetoothClass().getMajorDeviceClass();
                                int bluetoothClassHash = btDeviceInfo[i].getBluetoothClass().hashCode();
                            }
                        }
                        this.realArrayIndex[0] = realArraySize;

                        // 0 when at least one device was listed, otherwise 1106.
                        return realArraySize > 0 ? 0 : 1106;
                    } else {
                        return 1006;
                    }
                }
                return this.scanner.scanBluetooth(this.param, this.idArray, this.infoArray, this.realArrayIndex);
            }
            return 1101;
        }

        return 1101;
    }
}
