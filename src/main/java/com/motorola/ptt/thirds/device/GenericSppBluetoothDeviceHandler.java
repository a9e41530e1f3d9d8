/*
 * Connects to a Bluetooth button device over GATT when the platform supports LE and the device is
 * not classic-only, and otherwise over an RFCOMM socket that is read on a background thread. On
 * the socket path, start() runs a thread that makes up to three connection rounds, reports the
 * result, then reads chunks of text, splits them on ';' and passes each piece to handleCommand. On
 * the GATT path, events arrive through the subclass's callback, which the constructor creates.
 * stop() closes whichever link is open and interrupts the thread. The socket field is shared by
 * both connection attempts, the listener thread and stop().
 */
package com.motorola.ptt.thirds.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Looper;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.BluetoothUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public abstract class GenericSppBluetoothDeviceHandler extends BluetoothDeviceHandler {

    private static final String TAG = GenericSppBluetoothDeviceHandler.class.getSimpleName();
    /**
     * UUID used by the standard attempt to find the service record with
     * createRfcommSocketToServiceRecord.
     */
    private static final UUID SPP_SERVICE_UUID = UUID.fromString("0001101-0000-1000-8000-00805F9B34FB");

    private Thread mBluetoothListenerThread;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set by both connection attempts, read by the listener thread and closed by stop(); the
     * listener reads it into a local before using it.
     */
    private BluetoothSocket mSppBluetoothSocket;
    /**
     * Stays null unless the LE branch applies, and then it is the callback connectGatt uses in
     * start().
     */
    private BluetoothGattCallback mGattCallback;

    public GenericSppBluetoothDeviceHandler(Context context, BluetoothDevice device, DeviceListener listener) {
        super(context, device, listener);
        // Uses the same test as start(), so the callback exists whenever start() takes the GATT
        // branch.
        if (BluetoothUtils.isLeSupported() && mDevice.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            mGattCallback = createBluetoothGattCallback();
        }
    }

    /**
     * Runs on the listener thread once for each ';'-separated piece of a read; a piece can be
     * empty, for example from "a;;b".
     */
    protected abstract void handleCommand(String command);

    protected abstract BluetoothGattCallback createBluetoothGattCallback();

    /**
     * Fallback attempt that calls createRfcommSocket with channel 1 through reflection; it returns
     * true only when connect() leaves the socket connected.
     */
    private boolean tryBadBluetoothSocketConnection() {
        boolean socketConnected = false;

        try {
            // The method is looked up at runtime, so if it is absent the first catch handles it
            // and the attempt returns false.
            Method m = mDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
            mSppBluetoothSocket = (BluetoothSocket) m.invoke(mDevice, Integer.valueOf(1));
            if (mSppBluetoothSocket != null) {
                mSppBluetoothSocket.connect();
                socketConnected = mSppBluetoothSocket.isConnected();
            }
        } catch (NoSuchMethodException nsme) {
            OLog.e(TAG, "Fail to find createRfcommSocket method.", nsme);
        } catch (Exception e) {
            OLog.e(TAG, "Fail to execute createRfcommSocket method.", e);
        } finally {
            // A socket that was created but did not connect is closed before returning, and any
            // error from close is ignored.
            if (mSppBluetoothSocket != null && !mSppBluetoothSocket.isConnected()) {
                try {
                    mSppBluetoothSocket.close();
                } catch (IOException ioex) {}
            }
        }

        return socketConnected;
    }

    /**
     * Primary attempt: when it fails, the socket is closed and the field is set to null, so the
     * loop in start() does not find a socket from this attempt.
     */
    private boolean tryStandardBluetoothSocketConnection() {
        boolean socketConnected = false;
        try {
            BluetoothSocket bluetoothSocket = mDevice.createRfcommSocketToServiceRecord(SPP_SERVICE_UUID);
            mSppBluetoothSocket = bluetoothSocket;
            if (mSppBluetoothSocket != null) {
                mSppBluetoothSocket.connect();
                socketConnected = mSppBluetoothSocket.isConnected();
            }
        } catch (IOException ioex) {
            OLog.e(TAG, "Fail to create Rfcomm socket.", ioex);
        } finally {
            if (mSppBluetoothSocket != null && !mSppBluetoothSocket.isConnected()) {
                try {
                    mSppBluetoothSocket.close();
                } catch (IOException ioex) {} finally {
                    mSppBluetoothSocket = null;
                }
            }
        }
        return socketConnected;
    }

    @Override public void start() {
        if (BluetoothUtils.isLeSupported() && mDevice.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            // With autoConnect set to true, connectGatt keeps trying to reach the device, and
            // state changes are reported to mGattCallback.
            mBluetoothGatt = mDevice.connectGatt(mContext, true, mGattCallback);
        } else {
            mBluetoothListenerThread = new Thread(new Runnable() {
                @Override public void run() {
                    if (!Thread.currentThread().isInterrupted()) {
                        InputStream inputStream = null;
                        int trialCount = 0;

                        // If there is no adapter, the thread ends without calling either listener
                        // callback.
                        BluetoothAdapter btAdapter = BluetoothUtils.getBluetoothAdapter();
                        if (btAdapter != null) {
                            // Discovery is cancelled first, because an active discovery slows
                            // RFCOMM connections.
                            btAdapter.cancelDiscovery();

                            // Each round tries the standard socket and then the reflective one. On
                            // success, trialCount is forced to 3 so the loop exits. On failure,
                            // the count rises and the thread sleeps 200 ms, so three failed rounds
                            // give up after about 600 ms of waiting. An interrupt during the sleep
                            // restores the flag and exits.
                            while (true) {
                                if (tryStandardBluetoothSocketConnection() || tryBadBluetoothSocketConnection()) {
                                    trialCount = 3;
                                } else {
                                    ++trialCount;
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException iex) {
                                        Thread.currentThread().interrupt();
                                        break;
                                    }
                                }

                                if (trialCount >= 3 || (mSppBluetoothSocket != null && mSppBluetoothSocket.isConnected())) {
                                    break;
                                }
                            }

                            // A local copy keeps the checks and reads on one socket even if stop()
                            // sets the field to null.
                            BluetoothSocket socket = mSppBluetoothSocket;
                            if (socket != null && socket.isConnected()) {
                                mDeviceListener.onDeviceConnected(hasPtt2Button());

                                try {
                                    inputStream = socket.getInputStream();

                                    // Gives this thread a Looper before the listener callbacks run
                                    // on it. prepare() may be called only once per thread, and
                                    // this runnable runs once.
                                    Looper.prepare();
                                    // Thread.interrupted() clears the flag as it checks it. A read
                                    // that is blocked ends when stop() closes the socket, which
                                    // raises an IOException.
                                    while (socket.isConnected() && !Thread.interrupted()) {
                                        // A fresh buffer filled with zeros is used for each read,
                                        // and trim() removes the unused zero bytes along with
                                        // whitespace. For example, "+PTT=P;+PTT=R\r" becomes
                                        // "+PTT=P" and "+PTT=R".
                                        byte[] buffer = new byte[32];

                                        if (inputStream.read(buffer) != -1) {
                                            String stringReceived = new String(buffer).trim().replace("\r", "");
                                            String[] commands = stringReceived.split(";");
                                            for (String cmd : commands) {
                                                handleCommand(cmd);
                                            }
                                            OLog.d(TAG, "Bluetooth stream = " + stringReceived);
                                        }
                                    }
                                } catch (IOException ioex) {
                                    OLog.e(TAG, "Fail to read socket.", ioex);
                                } finally {
                                    // However the read loop ends, the socket and stream are closed
                                    // and a disconnect is reported.
                                    if (mSppBluetoothSocket != null) {
                                        try {
                                            mSppBluetoothSocket.close();
                                        } catch (IOException ioex) {
                                        }
                                    }

                                    if (inputStream != null) {
                                        try {
                                            inputStream.close();
                                        } catch (IOException ioe) {
                                        }
                                    }

                                    mDeviceListener.onDeviceDisconnected();
                                }
                            } else {
                                // No round produced a connected socket, so a disconnect is
                                // reported without any connect.
                                mDeviceListener.onDeviceDisconnected();
                            }
                        }
                    }
                }
            });
            mBluetoothListenerThread.start();
        }
    }

    /**
     * Closes the GATT link, or else a connected socket, which stops a blocked read in the
     * listener. It then interrupts the listener thread.
     */
    @Override public void stop() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        } else if (mSppBluetoothSocket != null && mSppBluetoothSocket.isConnected()) {
            try {
                mSppBluetoothSocket.close();
            } catch (IOException ioex) {} finally {
                mSppBluetoothSocket = null;
            }
        }

        if (mBluetoothListenerThread != null) {
            mBluetoothListenerThread.interrupt();
            mBluetoothListenerThread = null;
        }
    }
}
