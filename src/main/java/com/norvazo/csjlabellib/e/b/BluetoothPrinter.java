package com.norvazo.csjlabellib.e.b;

/**
 * One paired Bluetooth device, as BluetoothSearch lists it. Missing values are "".
 */
final class BluetoothPrinter {
    /** Model: Bluetooth does not give it, so always "". */
    String model;
    /** Address. */
    String address;
    /** Name. */
    String name;
    /** Bond state. */
    String bondState;
    /** Device type (classic, LE or dual). */
    String type;
    /** Major device class, in hex. */
    String majorClass;
    /** Device class, in hex. */
    String deviceClass;
    /** Service UUIDs known for it, comma separated. */
    String uuids;
}
