package com.norvazo.csjlabellib.e.b;

/**
 * One USB printer, as m lists it. Missing strings are "".
 */
final class p {
    /** Model: the product name. */
    String a;
    /** Address: the device name, which connectUsb opens. */
    String b;
    /** Name: manufacturer and product. */
    String c;
    /** Manufacturer name. */
    String d;
    /** Product name. */
    String e;
    /** Device id. */
    String f;
    /** Interface count. */
    String g;
    /** Vendor and product ids, "VVVV:PPPP" in hex. */
    String h;
    /** Vendor id. */
    int i;
    /** Product id. */
    int j;
    /** Class, subclass and protocol of the printer interface. */
    int k;
    int l;
    int m;
    /** Name of the printer interface. */
    String n;
}
