package com.norvazo.csjlabellib.e.b;

/**
 * One printer found by a search, as DeviceScanner returns it.
 */
public final class s {
    /** Model, "" when the search cannot tell. */
    public String a;
    /** Address: Bluetooth address, USB device name or IP address. */
    public String b;
    /** Name. */
    public String c;
    public String d;
    public String e;
    /** The search that found it: 0 Bluetooth, 1 USB, 2 network. */
    public int f;
}
