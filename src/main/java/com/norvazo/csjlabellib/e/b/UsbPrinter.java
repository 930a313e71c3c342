package com.norvazo.csjlabellib.e.b;

/**
 * One USB printer, as UsbSearch lists it. Missing strings are "".
 */
final class UsbPrinter {
    /** Model: the product name. */
    String model;
    /** Address: the device name, which connectUsb opens. */
    String address;
    /** Name: manufacturer and product. */
    String name;
    /** Manufacturer name. */
    String manufacturer;
    /** Product name. */
    String product;
    /** Device id. */
    String deviceId;
    /** Interface count. */
    String interfaceCount;
    /** Vendor and product ids, "VVVV:PPPP" in hex. */
    String vendorProduct;
    /** Vendor id. */
    int vendorId;
    /** Product id. */
    int productId;
    /** Class, subclass and protocol of the printer interface. */
    int interfaceClass;
    int interfaceSubclass;
    int interfaceProtocol;
    /** Name of the printer interface. */
    String interfaceName;
}
