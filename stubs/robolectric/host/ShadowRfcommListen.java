/*
 * Host stand-in (Robolectric shadow) for the platform's insecure RFCOMM listening on a port. Robolectric's
 * Bluetooth adapter has no hidden listenUsingInsecureRfcommOn(int), so the real method runs and finds no
 * Bluetooth service. Here it hands back Robolectric's own server socket for that port, unauthenticated
 * and unencrypted, whose accept() returns the connections a test makes with deviceConnected.
 */
package host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

@Implements(BluetoothAdapter.class)
public class ShadowRfcommListen extends ShadowBluetoothAdapter {

    @Implementation
    protected BluetoothServerSocket listenUsingInsecureRfcommOn(int port) {
        return ShadowBluetoothServerSocket.newInstance(BluetoothSocket.TYPE_RFCOMM, false, false, port);
    }
}
