package com.norvazo.csjlabellib.e.b;

/**
 * One network printer, as NetworkSearch lists it.
 */
final class NetworkPrinter {
    /** Model: the version the printer answered, without the CR. */
    String model;
    /** IP address. */
    String address;
    /** Host name, or the IP address when it has none. */
    String hostName;
    /** Port asked. */
    String port;
    /** This machine's address on that subnet. */
    String localAddress;
    /** Subnet searched, "a.b.c.d/n". */
    String subnet;
    /** Prefix length of this machine's address. */
    String prefixLength;
    /** Answer time in ms. */
    String answerTime;
    /** Name of the interface on that subnet. */
    String interfaceName;
}
