package com.talridex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talridex.activity.LaunchActivity;
import com.talridex.base.BaseConstant;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

public class Bluetooth5_ implements BaseConstant {
    static BluetoothAdapter bluetooth = null;
    static ArrayList devices;

    static boolean listenState = false;

    static int bluetoothNotify;

    private static final int PORT = 5;
    private static Thread mAcceptThread = null;
    private static Thread mConnectThread = null;

    private static BroadcastReceiver receiver;
    static BluetoothServerSocket serverSocket = null;

    private static final int BLUETOOTH_SETENABLED_COMPLETE = 0;
    private static final int BLUETOOTH_DISCOVERY_COMPLETE = 1;
    private static final int BLUETOOTH_LISTENASSERVER_COMPLETE = 2;
    private static final int BLUETOOTH_CONNECTED_COMPLETE = 3;
    private static final int BLUETOOTH_DATA_RECEIVED = 4;

    static {
        // The default adapter is obtained on the UI thread
        LaunchActivity.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                bluetooth = BluetoothAdapter.getDefaultAdapter();
            }
        });
        //保存设备列表
        devices = new ArrayList<BluetoothDevice>();

        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (!"".equals(action)) {
                    if (bluetooth.ACTION_STATE_CHANGED.equals(action)) {
                        if (bluetooth.isEnabled()) {
                            if (bluetoothNotify != 0) {
                                Bluetooth.stateChangedCallback(
                                        bluetoothNotify,
                                        BLUETOOTH_SETENABLED_COMPLETE, null, 0);
                            }
                        }
                    }
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        devices.add(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                    } else if (bluetooth.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        String discoveryDevices = "";
                        for (Object device : devices) {
                            discoveryDevices += "<device>\r\n" +
                                    "<name>"
                                    + ((BluetoothDevice) device).getName()
                                    + "</name>\r\n" + "<address>"
                                    + ((BluetoothDevice) device).getAddress()
                                    + "</address>\r\n" + "<class>"
                                    + ((BluetoothDevice) device).getBluetoothClass()
                                    + "</class>\r\n" + "</device>";
                        }
                        devices.clear();
                        byte buffer[] = discoveryDevices.getBytes();
                        if (bluetoothNotify != 0) {
                            Bluetooth.stateChangedCallback(bluetoothNotify,
                                    BLUETOOTH_DISCOVERY_COMPLETE, buffer,
                                    buffer.length);
                        }
                        context.unregisterReceiver(receiver);
                    }
                }
            }
        };

    }

    private static Runnable mAcceptRunnable = new Runnable() {
        public void run() {
            BluetoothSocket socket = null;
            while (true) {
                try {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }

                // 接入connection
                if (socket != null) {
                    String[] remoteDeviceInfo = new String[2];
                    remoteDeviceInfo[0] = socket.getRemoteDevice().getAddress();
                    remoteDeviceInfo[1] = socket.getRemoteDevice().getName();
                    connectedCompletedNotify(remoteDeviceInfo, socket);
                    listenForRead(socket);
                }
            }
        }
    };

    static void connectedCompletedNotify(String[] remoteDeviceInfo, Object socket) {
        // notify callback with socket and remotedeviceinfo
        if (bluetoothNotify != 0) {
            Bluetooth.stateChangedCallback(bluetoothNotify,
                    BLUETOOTH_CONNECTED_COMPLETE, remoteDeviceInfo, socket);
        }
    }

    static void listenForRead(final BluetoothSocket socket) {
        // Reports incoming data on the socket so that it can be fetched with read()
        new Thread() {
            public void run() {
                try {
                    InputStream input = socket.getInputStream();
                    while (true) {
                        int available = input.available();
                        if (available > 0 && bluetoothNotify != 0) {
                            Bluetooth.stateChangedCallback(bluetoothNotify,
                                    BLUETOOTH_DATA_RECEIVED, socket, available);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * The function for Bluetooth feature. This function is for user to close
     * the connection with other bluetooth devices.
     *
     * @param socket The current Bluetooth connection socket.
     */
    public static void close(Object socket) {
        try {
            ((BluetoothSocket) socket).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The function for Bluetooth feature. This function is for user to close his
     * bluetooth server that listening connection form client devices.
     */
    public static int closeServer() {
        if (mAcceptThread != null || serverSocket != null) {
            try {
                serverSocket.close();
                listenState = false;
                mAcceptThread = null;
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }

        }
        return 0;
    }

    /**
     * The function for Bluetooth feature. This function is for user to connect to
     * his server devices.
     *
     * @param mDeviceAddress The address of the device that will be connect to.
     */
    public static int connectToServer(final String mDeviceAddress) {
        if (mConnectThread != null && mConnectThread.isAlive()) {
            return -1;
        }
        mConnectThread = new Thread() {
            public void run() {
                BluetoothDevice device = bluetooth.getRemoteDevice(mDeviceAddress);
                BluetoothSocket socket = null;
                try {
                    socket = (BluetoothSocket) BluetoothDevice.class.getMethod(
                            "createInsecureRfcommSocketToServiceRecord",
                            new Class[]{UUID.class}).invoke(
                            device,
                            new Object[]{UUID
                                    .fromString("fa87c0d0-afac-11de-8a39-0800200c9a66")});

                    socket.connect();
                    if (socket != null) {
                        String[] remoteDeviceInfo = new String[2];
                        remoteDeviceInfo[0] = socket.getRemoteDevice().getAddress();
                        remoteDeviceInfo[1] = socket.getRemoteDevice().getName();
                        connectedCompletedNotify(remoteDeviceInfo, socket);
                        listenForRead(socket);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    connectedCompletedNotify(new String[]{device.getAddress(), device.getName()}, null);
                }
            }
        };

        mConnectThread.start();
        return 0;
    }

    /**
     * The function for Bluetooth feature. This function is for user to find all
     * the Bluetooth device in range.
     *
     * @param context The context used to register the discovery receiver.
     */
    public static void discoveryDevices(Context context) {
        if (!bluetooth.isDiscovering()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(bluetooth.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(receiver, filter);
            bluetooth.startDiscovery();
        }
    }

    /**
     * The function for Bluetooth feature. This function is for user to listen
     * connection form client devices. And user needs to set the listen state
     * flag.
     */
    public static int listenAsServer() {

        if (mAcceptThread != null) {
            return -1;
        }
        try {
            Method listeningMethod = BluetoothAdapter.class.getMethod(
                    "listenUsingInsecureRfcommOn", new Class[]{int.class});
            serverSocket = (BluetoothServerSocket) listeningMethod.invoke(
                    bluetooth, PORT);
            if (serverSocket == null) {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        mAcceptThread = new Thread(mAcceptRunnable);
        mAcceptThread.start();
        return 0;
    }

    /**
     * The function for Bluetooth feature. This function is for user to read the
     * data from server socket.
     *
     * @param socket The current Bluetooth connection socket.
     * @param bufSize The buffer size .
     */
    public static byte[] read(Object socket, int bufSize) {
        byte[] buffer = new byte[bufSize];
        try {
            int readSize = ((BluetoothSocket) socket).getInputStream().read(
                    buffer, 0, bufSize);
            if (readSize < 0) {
                return null;
            }
            if (readSize < bufSize) {
                byte[] retBuf = new byte[readSize];
                System.arraycopy(buffer, 0, retBuf, 0, readSize);
                return retBuf;
            }
            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The function for Bluetooth feature. This function is set the time that the
     * device is discoverable.
     *
     * @param timeout The discoverable timeout time.
     */
    public static void setDiscoverableTimeout(Context context, int timeout) {
        Intent disCoverableIntent = new Intent(
                BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        disCoverableIntent.putExtra(
                BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, timeout);
        context.startActivity(disCoverableIntent);
    }

    /**
     * The function for Bluetooth feature. This function is for user to change the
     * switch state of his Bluetooth device.
     *
     * @param isEnable The switch state for Bluetooth. if the value is true, then
     *                 open the Bluetooth, if false, close it.
     */
    public static void setEnabled(Context context, boolean isEnable) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(bluetooth.ACTION_STATE_CHANGED);
        context.registerReceiver(receiver, filter);

        if (isEnable) {
            bluetooth.enable();
        } else {
            bluetooth.disable();
        }

    }

    /**
     * The function for Bluetooth feature. This function is for user to set the
     * name of his Bluetooth.
     *
     * @param name The new name you want set to for you Bluetooth.
     */
    public static void setLocalName(String name) {
        bluetooth.setName(name);
    }

    public static void setNotify(int notifyCallback) {
        bluetoothNotify = notifyCallback;
    }

    /**
     * The function for Bluetooth feature. This function is for user to write data
     * to server socket.
     *
     * @param socket The current Bluetooth connection socket.
     * @param buf The buffer that contains the data need to write to os socket.
     */
    public static int write(Object socket, byte buf[]) {
        try {
            ((BluetoothSocket) socket).getOutputStream().write(buf);
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
