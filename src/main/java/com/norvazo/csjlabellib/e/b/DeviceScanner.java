package com.norvazo.csjlabellib.e.b;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Runs device searches on a worker thread and keeps the last result list in a static field shared
 * by every instance.
 */
public final class DeviceScanner {
    private static s[] cachedResults;
    Context context;

    /**
     * Maps each h entry to an s entry. Null or empty input gives an empty array, never null.
     */
    private static s[] convertH(h[] arrayM) {
        s[] resultArray;
        if (arrayM == null || arrayM.length <= 0) {
            resultArray = new s[0];
            return resultArray;
        }
        s[] resultArray2 = new s[arrayM.length];
        int i = 0;
        while (i < arrayM.length) {
            s info = new s();
            resultArray2[i] = info;
            info.a = arrayM[i].a;
            info.b = arrayM[i].b;
            info.c = arrayM[i].c;
            info.d = arrayM[i].d;
            info.e = arrayM[i].i;
            // f records which list an entry came from: 0 for l, 1 for p, 2 for h.
            info.f = 2;
            String str = arrayM[i].b;
            String str2 = arrayM[i].a;
            arrayM[i].c.trim();
            String str3 = arrayM[i].d;
            String str4 = arrayM[i].e;
            String str5 = arrayM[i].f;
            String str6 = arrayM[i].g;
            String str7 = arrayM[i].h;
            String str8 = arrayM[i].i;
            i++;
        }
        return resultArray2;
    }

    private static s[] convertP(p[] arrayM) {
        s[] resultArray;
        if (arrayM == null || arrayM.length <= 0) {
            resultArray = new s[0];
            return resultArray;
        }
        s[] resultArray2 = new s[arrayM.length];
        int i = 0;
        while (i < arrayM.length) {
            s info = new s();
            resultArray2[i] = info;
            info.a = arrayM[i].a;
            info.b = arrayM[i].b;
            info.c = arrayM[i].c;
            info.d = arrayM[i].h;
            info.e = arrayM[i].n;
            info.f = 1;
            String str = arrayM[i].b;
            String str2 = arrayM[i].a;
            arrayM[i].c.trim();
            String str3 = arrayM[i].d;
            String str4 = arrayM[i].e;
            String str5 = arrayM[i].f;
            String str6 = arrayM[i].g;
            String str7 = arrayM[i].h;
            int i2 = arrayM[i].i;
            int i3 = arrayM[i].j;
            int k = arrayM[i].k;
            int l = arrayM[i].l;
            int m = arrayM[i].m;
            i++;
        }
        return resultArray2;
    }

    /**
     * Runs three searches side by side and writes their ids and entries into the caller's arrays,
     * in the order i, m, e. Returns 1006 without a context.
     */
    final int scanAll(int timeout, String[] idArray, s[] infoArray, int[] realArraySize) {
        if (this.context == null) {
            return 1006;
        }
        i task_BT;
        e task_LE;
        m task_USB;
        // Gives up early only when Wi-Fi is off and e.e() is also empty.
        if (!((WifiManager) this.context.getSystemService("wifi")).isWifiEnabled() && e.e().length == 0) {
            return 1104;
        }
        int n;
        boolean running1;
        boolean running2;
        boolean running3;
        task_BT = new i();
        task_USB = new m(this.context);
        task_LE = new e();
        task_BT.a(timeout);
        task_USB.a(timeout);
        task_LE.a(timeout);
        int nStart = task_BT.b();
        int nStart2 = task_USB.b();
        int nStart3 = task_LE.b();
        // A search is polled only if its b() returned 0.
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
        // Uses non-short-circuit OR, and each flag is polled only while it is still true. A
        // finished search is never asked again.
        while ((running1 | running2 | running3)) {
            // An interrupt only cuts this wait short. Polling goes on.
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {

            }
            if (running1) {
                running1 = task_BT.c();
            }
            if (running2) {
                running2 = task_USB.c();
            }
            if (running3) {
                running3 = task_LE.c();
            }
        }
        task_BT.d();
        task_USB.d();
        task_LE.d();
        // Each slot starts nonzero, so a search counts as successful only if its a() writes 0 into
        // it.
        int[] result_Bt = new int[]{2000};
        int[] result_Usb = new int[]{2000};
        int[] result_Ble = new int[]{2000};
        String[] idArray_BT = task_BT.a(result_Bt);
        String[] idArray_USB = task_USB.a(result_Usb);
        String[] idArray_LE = task_LE.a(result_Ble);
        // Copies only when all three lists fit, and sets the count only then. Example: 60 + 30 +
        // 20 = 110 ids against a 100-slot buffer copies nothing and leaves the count at 0.
        if (idArray.length >= (idArray_BT.length + idArray_USB.length) + idArray_LE.length) {
            System.arraycopy(idArray_BT, 0, idArray, 0, idArray_BT.length);
            System.arraycopy(idArray_USB, 0, idArray, idArray_BT.length, idArray_USB.length);
            System.arraycopy(idArray_LE, 0, idArray, idArray_BT.length + idArray_USB.length, idArray_LE.length);
            realArraySize[0] = (idArray_BT.length + idArray_USB.length) + idArray_LE.length;
        }
        l[] infoArray_BT = task_BT.a();
        p[] infoArray_USB = task_USB.a();
        h[] infoArray_LE = task_LE.a();
        s[] infoArray_BT2 = new s[0];

        if (!(infoArray_BT == null || infoArray_BT.length <= 0)) {
            infoArray_BT2 = new s[infoArray_BT.length];
            for (n = 0; n < infoArray_BT.length; n++) {
                s t_scanner_info = new s();
                infoArray_BT2[n] = t_scanner_info;
                infoArray_BT2[n].a = infoArray_BT[n].a;
                infoArray_BT2[n].b = infoArray_BT[n].b;
                infoArray_BT2[n].c = infoArray_BT[n].c;
                infoArray_BT2[n].d = infoArray_BT[n].g;
                infoArray_BT2[n].e = infoArray_BT[n].h;
                infoArray_BT2[n].f = 0;
                String str = infoArray_BT[n].b;
                String str2 = infoArray_BT[n].a;
                infoArray_BT[n].c.trim();
                String str3 = infoArray_BT[n].d;
                String str4 = infoArray_BT[n].e;
                String str5 = infoArray_BT[n].b;
                String str6 = infoArray_BT[n].f;
                String str7 = infoArray_BT[n].g;
            }
        }

        s[] infoArray_USB2 = convertP(infoArray_USB);
        s[] infoArray_LE2 = convertH(infoArray_LE);

        // The same all-or-nothing rule applies to the entry array.
        if (infoArray.length >= ((infoArray_BT2.length + infoArray_USB2.length) + infoArray_LE2.length)) {
            System.arraycopy(infoArray_BT2, 0, infoArray, 0, infoArray_BT2.length);
            System.arraycopy(infoArray_USB2, 0, infoArray, infoArray_BT2.length, infoArray_USB2.length);
            System.arraycopy(infoArray_LE2, 0, infoArray, infoArray_BT2.length + infoArray_USB2.length, infoArray_LE2.length);
        }

        // Only an error when none of the three searches succeeded
        if (result_Bt[0] != 0 && result_Usb[0] != 0 && result_Ble[0] != 0) {
            // 1106 only when all three failed with 1500. Any other mix of failures gives 1104.
            if (result_Bt[0] == 1500 && result_Usb[0] == 1500 && result_Ble[0] == 1500) {
                return 1106;
            }
            return 1104;
        }
        return 0;
    }

    /**
     * Before the first scan this gives an empty array, never null.
     */
    public static s[] getLastResults() {
        return cachedResults != null ? cachedResults : new s[0];
    }

    /**
     * Bluetooth-only timed search. Start code 1505 maps to 1007 and 1504 maps to 1008.
     */
    final int scanBluetooth(int timeout, String[] idArray, s[] infoArray, int[] realArraySize) {
        if (this.context == null) {
            return 1006;
        }
        int n;
        a Scanner = new a(this.context);
        Scanner.a = timeout;
        int nStart = Scanner.a();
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
            running1 = Scanner.b();
        }
        int[] errCode = new int[]{2000};
        String[] idArray2 = Scanner.b(errCode);
        if (idArray.length >= idArray2.length) {
            System.arraycopy(idArray2, 0, idArray, 0, idArray2.length);
            realArraySize[0] = idArray2.length;
        }
        BluetoothDevice[] btDeviceInfo = Scanner.c();
        s[] infoArray2 = new s[0];

        if (!(btDeviceInfo == null || btDeviceInfo.length <= 0)) {
            infoArray2 = new s[btDeviceInfo.length];
            for (n = 0; n < btDeviceInfo.length; n++) {
                s t_scanner_info = new s();
                infoArray2[n] = t_scanner_info;
                // Only address and name come from BluetoothDevice. Null values become "" so
                // callers need no null checks.
                infoArray2[n].a = "";
                infoArray2[n].b = btDeviceInfo[n].getAddress();
                if (infoArray2[n].b == null) {
                    infoArray2[n].b = "";
                }

                infoArray2[n].c = btDeviceInfo[n].getName();
                if (infoArray2[n].c == null) {
                    infoArray2[n].c = "";
                }

                String addr = infoArray2[n].b;
                String model = infoArray2[n].a;
                infoArray2[n].c.trim();
            }
        }

        if (infoArray.length >= infoArray2.length) {
            System.arraycopy(infoArray2, 0, infoArray, 0, infoArray2.length);
        }

        // A status of 0 gives 0, 1500 gives 1106, and anything else gives 1104.
        int errCode2 = errCode[0];
        int result = 0;
        if (errCode2 != 0) {
            result = 1104;
            if (errCode[0] == 1500) {
                result = 1106;
            }
        }

        int realSize = realArraySize[0];
        return result;
    }

    public final int setContext(Context context) {
        this.context = context;
        return 0;
    }

    /**
     * The same as the three-argument form, with the status dropped.
     */
    public final synchronized String[] scan(int connType, int timeout) {
        int[] realArraySize = new int[1];
        return scan(connType, timeout, realArraySize);
    }

    /**
     * Blocks the caller until the worker thread finishes, because of the join. Buffers hold at
     * most 100 ids and 100 entries.
     */
    public final synchronized String[] scan(int connType, int timeout, int[] scanResult) {
        String[] idArray = new String[100];
        s[] infoArray = new s[100];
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

        int r = scanResult[0];
        int realSize = realArraySize[0];
        // Trims the fixed buffer to the count the worker reported.
        String[] realArrayStr = new String[realArraySize[0]];
        System.arraycopy(idArray, 0, realArrayStr, 0, realArraySize[0]);
        int realSize2 = realArraySize[0];
        // Replaced on every call, so getLastResults always reflects the latest scan.
        cachedResults = new s[realSize2];
        System.arraycopy(infoArray, 0, cachedResults, 0, realSize2);
        return realArrayStr;
    }
}
