package com.norvazo.csjlabellib.e.b;

/**
 * One paired Bluetooth device, as i lists it. Missing values are "".
 */
final class l {
    /** Model: Bluetooth does not give it, so always "". */
    String a;
    /** Address. */
    String b;
    /** Name. */
    String c;
    /** Bond state. */
    String d;
    /** Device type (classic, LE or dual). */
    String e;
    /** Major device class, in hex. */
    String f;
    /** Device class, in hex. */
    String g;
    /** Service UUIDs known for it, comma separated. */
    String h;
}
