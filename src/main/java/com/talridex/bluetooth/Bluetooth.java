package com.talridex.bluetooth;

/**
 * Hands the Bluetooth events of Bluetooth5_ back to the engine.
 */
public final class Bluetooth {

    /**
     * This method is exported by JNI interface in native code. <br>
     * Tells the engine that a Bluetooth operation has completed or data has arrived.
     *
     * @param notify The engine's callback set by Bluetooth5_.setNotify.
     * @param event  What happened: 0 enabled, 1 discovery done, 2 listening, 3 connected, 4 data received.
     * @param data   null, the found devices (byte[]), the remote device's address and name (String[])
     *               or the socket the data is on.
     * @param extra  The length of the found devices, the connected socket (null if the connection failed)
     *               or the number of bytes available.
     */
    static native void stateChangedCallback(int notify, int event, Object data, Object extra);
}
