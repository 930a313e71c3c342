package com.norvazo.csjlabellib.e.b;

/**
 * One network printer, as e lists it.
 */
final class h {
    /** Model: the version the printer answered, without the CR. */
    String a;
    /** IP address. */
    String b;
    /** Host name, or the IP address when it has none. */
    String c;
    /** Port asked. */
    String d;
    /** This machine's address on that subnet. */
    String e;
    /** Subnet searched, "a.b.c.d/n". */
    String f;
    /** Prefix length of this machine's address. */
    String g;
    /** Answer time in ms. */
    String h;
    /** Name of the interface on that subnet. */
    String i;
}
