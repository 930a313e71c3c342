package com.norvazo.csjlabellib.e.b;

/**
 * One printer found by a search, as DeviceScanner returns it.
 */
public final class PrinterInfo {
    /** Model, "" when the search cannot tell. */
    public String model;
    /** Address: Bluetooth address, USB device name or IP address. */
    public String address;
    /** Name. */
    public String name;
    /** Device class (Bluetooth), vendor and product ids (USB) or port (network). */
    public String detail;
    /** Service UUIDs (Bluetooth), or the interface name (USB, network). */
    public String channel;
    /** The search that found it: 0 Bluetooth, 1 USB, 2 network. */
    public int searchType;
}
