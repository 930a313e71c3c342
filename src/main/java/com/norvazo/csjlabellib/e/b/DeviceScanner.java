/*
 * Finds printers over Bluetooth, USB and the network and reports them as parallel lists of ids and
 * PrinterInfo entries, plus an int status that is 0 on success. The public scan starts ScanThread
 * on a new thread and blocks until it ends. ScanThread chooses scanAll, scanBluetooth or a
 * paired-device list based on the connection type and timeout. Results land in 100-slot buffers
 * and are cut down to the reported count, and the entries are kept in a static cache that
 * getLastResults returns. A context must be set through setContext first, or the scans return
 * 1006.
 */
package com.norvazo.csjlabellib.e.b;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.WifiManager;

public final class DeviceScanner {
    /**
     * The cache is static, so every instance shares it and each completed scan call replaces it.
     */
    private static PrinterInfo[] cachedResults;
    /**
     * This field is package-visible so that ScanThread can check it before taking the
     * paired-device path.
     */
    Context context;

    /**
     * Maps each NetworkPrinter to a PrinterInfo. Null or empty input gives an empty array, never
     * null.
     */
    private static PrinterInfo[] convertNetwork(NetworkPrinter[] printers) {
        PrinterInfo[] resultArray;
        if (printers == null || printers.length <= 0) {
            resultArray = new PrinterInfo[0];
            return resultArray;
        }
        PrinterInfo[] resultArray2 = new PrinterInfo[printers.length];
        int i = 0;
        while (i < printers.length) {
            PrinterInfo info = new PrinterInfo();
            resultArray2[i] = info;
            info.model = printers[i].model;
            info.address = printers[i].address;
            info.name = printers[i].hostName;
            info.detail = printers[i].port;
            info.channel = printers[i].interfaceName;
            // searchType records which search an entry came from: 0 Bluetooth, 1 USB, 2 network.
            info.searchType = 2;
            i++;
        }
        return resultArray2;
    }

    /**
     * Uses the same mapping as convertNetwork, for USB entries. The name comes from name, detail
     * comes from vendorProduct, and searchType is 1. Null or empty input gives an empty array.
     */
    private static PrinterInfo[] convertUsb(UsbPrinter[] printers) {
        PrinterInfo[] resultArray;
        if (printers == null || printers.length <= 0) {
            resultArray = new PrinterInfo[0];
            return resultArray;
        }
        PrinterInfo[] resultArray2 = new PrinterInfo[printers.length];
        int i = 0;
        while (i < printers.length) {
            PrinterInfo info = new PrinterInfo();
            resultArray2[i] = info;
            info.model = printers[i].model;
            info.address = printers[i].address;
            info.name = printers[i].name;
            info.detail = printers[i].vendorProduct;
            info.channel = printers[i].interfaceName;
            info.searchType = 1;
            i++;
        }
        return resultArray2;
    }

    /**
     * Runs three searches side by side and writes their ids and entries into the caller's arrays,
     * in the order Bluetooth, USB, network. Returns 1006 without a context.
     */
    final int scanAll(int timeout, String[] idArray, PrinterInfo[] infoArray, int[] realArraySize) {
        if (this.context == null) {
            return 1006;
        }
        BluetoothSearch task_BT;
        NetworkSearch task_Net;
        UsbSearch task_USB;
        // Gives up early only when Wi-Fi is off and this machine also has no network address.
        if (!((WifiManager) this.context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled() && NetworkSearch.localAddresses().length == 0) {
            return 1104;
        }
        int n;
        boolean running1;
        boolean running2;
        boolean running3;
        // All three searches are created and started before any is polled, so they run at the same
        // time under one shared timeout.
        task_BT = new BluetoothSearch();
        task_USB = new UsbSearch(this.context);
        task_Net = new NetworkSearch();
        task_BT.setTimeout(timeout);
        task_USB.setTimeout(timeout);
        task_Net.setTimeout(timeout);
        int nStart = task_BT.start();
        int nStart2 = task_USB.start();
        int nStart3 = task_Net.start();
        // A search is polled only if its start() returned 0.
        if (nStart == 0) {
            running1 = true;
        } else {
            running1 = false;
        }
        if (nStart2 == 0) {
            running2 = true;
        } else {
            running2 = false;
        }
        if (nStart3 == 0) {
            running3 = true;
        } else {
            running3 = false;
        }
        // Polls every 300 ms until each search that started has stopped. An interrupted sleep is
        // ignored and polling continues. Once a search reports that it has stopped, it is not
        // asked again.
        while ((running1 | running2 | running3)) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {

            }
            if (running1) {
                running1 = task_BT.isRunning();
            }
            if (running2) {
                running2 = task_USB.isRunning();
            }
            if (running3) {
                running3 = task_Net.isRunning();
            }
        }
        // stop() is called on all three searches, including any whose start() failed.
        task_BT.stop();
        task_USB.stop();
        task_Net.stop();
        // Each slot starts nonzero, so a search counts as successful only if its getIds() writes 0
        // into it.
        int[] result_Bt = new int[]{2000};
        int[] result_Usb = new int[]{2000};
        int[] result_Net = new int[]{2000};
        String[] idArray_BT = task_BT.getIds(result_Bt);
        String[] idArray_USB = task_USB.getIds(result_Usb);
        String[] idArray_Net = task_Net.getIds(result_Net);
        // Copies only when all three lists fit, and sets the count only then. Example: 60 + 30 +
        // 20 = 110 ids against a 100-slot buffer copies nothing and leaves the count at 0.
        if (idArray.length >= (idArray_BT.length + idArray_USB.length) + idArray_Net.length) {
            System.arraycopy(idArray_BT, 0, idArray, 0, idArray_BT.length);
            System.arraycopy(idArray_USB, 0, idArray, idArray_BT.length, idArray_USB.length);
            System.arraycopy(idArray_Net, 0, idArray, idArray_BT.length + idArray_USB.length, idArray_Net.length);
            realArraySize[0] = (idArray_BT.length + idArray_USB.length) + idArray_Net.length;
        }
        BluetoothPrinter[] infoArray_BT = task_BT.getPrinters();
        UsbPrinter[] infoArray_USB = task_USB.getPrinters();
        NetworkPrinter[] infoArray_Net = task_Net.getPrinters();
        // This array stays empty when the Bluetooth search returns null or nothing, so the size
        // sums below still work.
        PrinterInfo[] infoArray_BT2 = new PrinterInfo[0];

        if (!(infoArray_BT == null || infoArray_BT.length <= 0)) {
            infoArray_BT2 = new PrinterInfo[infoArray_BT.length];
            for (n = 0; n < infoArray_BT.length; n++) {
                PrinterInfo t_scanner_info = new PrinterInfo();
                infoArray_BT2[n] = t_scanner_info;
                infoArray_BT2[n].model = infoArray_BT[n].model;
                infoArray_BT2[n].address = infoArray_BT[n].address;
                infoArray_BT2[n].name = infoArray_BT[n].name;
                // For Bluetooth entries, detail holds the device class and channel holds the
                // UUIDs.
                infoArray_BT2[n].detail = infoArray_BT[n].deviceClass;
                infoArray_BT2[n].channel = infoArray_BT[n].uuids;
                infoArray_BT2[n].searchType = 0;
            }
        }

        PrinterInfo[] infoArray_USB2 = convertUsb(infoArray_USB);
        PrinterInfo[] infoArray_Net2 = convertNetwork(infoArray_Net);

        // This check is separate from the id copy, so ids and entries are each copied or skipped
        // on their own. The count set above covers only the ids.
        if (infoArray.length >= ((infoArray_BT2.length + infoArray_USB2.length) + infoArray_Net2.length)) {
            System.arraycopy(infoArray_BT2, 0, infoArray, 0, infoArray_BT2.length);
            System.arraycopy(infoArray_USB2, 0, infoArray, infoArray_BT2.length, infoArray_USB2.length);
            System.arraycopy(infoArray_Net2, 0, infoArray, infoArray_BT2.length + infoArray_USB2.length, infoArray_Net2.length);
        }

        // Only an error when none of the three searches succeeded
        if (result_Bt[0] != 0 && result_Usb[0] != 0 && result_Net[0] != 0) {
            // Example: 1500, 1500, 1500 returns 1106, while 1500, 1500, 2000 returns 1104.
            if (result_Bt[0] == 1500 && result_Usb[0] == 1500 && result_Net[0] == 1500) {
                return 1106;
            }
            return 1104;
        }
        return 0;
    }

    /**
     * Returns the entries from the latest scan call made on any instance, or an empty array before
     * the first one.
     */
    public static PrinterInfo[] getLastResults() {
        return cachedResults != null ? cachedResults : new PrinterInfo[0];
    }

    /**
     * Runs a timed Bluetooth-only discovery. A start code of 1505 maps to 1007 and 1504 maps to
     * 1008. Any other nonzero start skips polling but still reads ids and devices. The status is 0
     * when getIds writes 0 and 1106 when it writes 1500. Any other value gives 1104, including the
     * untouched 2000 seed.
     */
    final int scanBluetooth(int timeout, String[] idArray, PrinterInfo[] infoArray, int[] realArraySize) {
        if (this.context == null) {
            return 1006;
        }
        int n;
        BluetoothDiscovery discovery = new BluetoothDiscovery(this.context);
        discovery.timeout = timeout;
        int nStart = discovery.start();
        if (nStart == 1505) {
            return 1007;
        }
        if (nStart == 1504) {
            return 1008;
        }
        boolean running1 = nStart == 0;
        while (running1) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {

            }
            running1 = discovery.isRunning();
        }
        int[] errCode = new int[]{2000};
        String[] idArray2 = discovery.getIds(errCode);
        // If the ids do not fit, nothing is copied and the count stays 0.
        if (idArray.length >= idArray2.length) {
            System.arraycopy(idArray2, 0, idArray, 0, idArray2.length);
            realArraySize[0] = idArray2.length;
        }
        BluetoothDevice[] btDeviceInfo = discovery.getDevices();
        PrinterInfo[] infoArray2 = new PrinterInfo[0];

        if (!(btDeviceInfo == null || btDeviceInfo.length <= 0)) {
            infoArray2 = new PrinterInfo[btDeviceInfo.length];
            for (n = 0; n < btDeviceInfo.length; n++) {
                PrinterInfo t_scanner_info = new PrinterInfo();
                infoArray2[n] = t_scanner_info;
                // Discovery supplies no model, so model is set to an empty string. A null address
                // or name is also replaced with an empty string. detail, channel and searchType
                // are not set here.
                infoArray2[n].model = "";
                infoArray2[n].address = btDeviceInfo[n].getAddress();
                if (infoArray2[n].address == null) {
                    infoArray2[n].address = "";
                }

                infoArray2[n].name = btDeviceInfo[n].getName();
                if (infoArray2[n].name == null) {
                    infoArray2[n].name = "";
                }
            }
        }

        if (infoArray.length >= infoArray2.length) {
            System.arraycopy(infoArray2, 0, infoArray, 0, infoArray2.length);
        }

        int errCode2 = errCode[0];
        int result = 0;
        if (errCode2 != 0) {
            result = 1104;
            if (errCode[0] == 1500) {
                result = 1106;
            }
        }

        return result;
    }

    /**
     * Always returns 0. Must be called before any scan.
     */
    public final int setContext(Context context) {
        this.context = context;
        return 0;
    }

    /**
     * The status goes into a local array and is discarded; only the trimmed id list is returned.
     */
    public final synchronized String[] scan(int connType, int timeout) {
        int[] realArraySize = new int[1];
        return scan(connType, timeout, realArraySize);
    }

    /**
     * Blocks the calling thread until the worker thread ends. The method is synchronized on this
     * instance, so two scans on the same scanner run one after another.
     */
    public final synchronized String[] scan(int connType, int timeout, int[] scanResult) {
        String[] idArray = new String[100];
        PrinterInfo[] infoArray = new PrinterInfo[100];
        int[] realArraySize = new int[1];
        ScanThread scanThread = new ScanThread(this, connType, timeout, idArray, infoArray, realArraySize);
        Thread thread = new Thread(scanThread);
        thread.start();
        try {
            thread.join();
            scanResult[0] = scanThread.getResult();
        } catch (InterruptedException e) {
            // On interrupt the status becomes 1104 and the list is empty, whatever the worker
            // later reports; the caller's thread stays interrupted.
            scanResult[0] = 1104;
            realArraySize = new int[1];
            Thread.currentThread().interrupt();
        }

        // realArraySize holds the id count, and the cache takes that same number of slots from
        // infoArray. Example: with 3 ids, both the returned list and the cache have length 3.
        String[] realArrayStr = new String[realArraySize[0]];
        System.arraycopy(idArray, 0, realArrayStr, 0, realArraySize[0]);
        int realSize2 = realArraySize[0];
        cachedResults = new PrinterInfo[realSize2];
        System.arraycopy(infoArray, 0, cachedResults, 0, realSize2);
        return realArrayStr;
    }
}
