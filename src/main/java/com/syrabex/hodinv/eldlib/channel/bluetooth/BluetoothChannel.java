/*
 * Keeps one classic Bluetooth link open on its own thread, reconnecting until it is closed. Each
 * loop pass cancels discovery, opens an RFCOMM socket to the fixed address and publishes it. It
 * then reports the connection and feeds every read chunk to the controller. When the link ends the
 * socket is closed and the listener hears onWaiting; unless the channel was closed, the thread
 * sleeps the reconnect rate and tries again. close and write act from other threads through the
 * volatile mClosed and mSocket fields.
 */
package com.syrabex.hodinv.eldlib.channel.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.syrabex.hodinv.eldlib.EldController;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;
import com.syrabex.hodinv.eldlib.channel.EldChannel;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/** Classic Bluetooth (RFCOMM, serial port profile) link; after a loss it waits the reconnect rate. */
public class BluetoothChannel extends EldChannel implements Runnable {
    /**
     * The well-known Serial Port Profile service UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String mAddress;
    private volatile boolean mClosed;
    private volatile BluetoothSocket mSocket;
    /**
     * Written by open and read by close.
     */
    private Thread mThread;

    public BluetoothChannel(String address) {
        mAddress = address;
    }

    @Override
    public void open(EldController controller) {
        mController = controller;
        mThread = new Thread(this, "EldBluetoothChannel");
        mThread.start();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[512];
        // One pass per connection attempt; mClosed is checked again after each loss.
        while (!mClosed) {
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // Discovery slows down connecting on Android, so it is cancelled before each
                // attempt.
                adapter.cancelDiscovery();
                BluetoothSocket socket = adapter.getRemoteDevice(mAddress).createRfcommSocketToServiceRecord(SPP_UUID);
                // Blocks until connected or an IOException is thrown.
                socket.connect();
                // Published only after connect succeeds, so write throws "Not connected" until
                // then.
                mSocket = socket;
                ConnectionInfo.getConnectionInfo().setmIsBluetoothConnected(true);
                ConnectionLog.d("CONNECTION", "Bluetooth connected to " + mAddress);
                mStatusListener.onConnect();
                InputStream in = socket.getInputStream();
                int n;
                // read returns -1 at end of stream, which ends the loop; the same 512-byte buffer
                // is reused, so onData gets at most n valid bytes each call.
                while (!mClosed && (n = in.read(buffer)) > 0) {
                    mController.onData(buffer, n);
                }
            } catch (IOException | IllegalArgumentException e) {
                ConnectionLog.d("CONNECTION", "Bluetooth link lost: " + e.getMessage());
            }
            // Runs after every attempt, whether it succeeded or failed, so the shared flag and
            // mSocket are reset before the next try.
            closeSocket();
            if (mClosed) {
                return;
            }
            mStatusListener.onWaiting();
            try {
                // close interrupts this sleep, and the thread then exits instead of retrying.
                Thread.sleep(mReconnectRate);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void closeSocket() {
        ConnectionInfo.getConnectionInfo().setmIsBluetoothConnected(false);
        // The socket is taken and the field nulled before closing, so write sees null rather than
        // a socket being closed.
        BluetoothSocket socket = mSocket;
        mSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void close() {
        // The flag is set first; closing the socket then makes a blocked read throw, and the loop
        // sees the flag and returns.
        mClosed = true;
        closeSocket();
        if (mThread != null) {
            // Wakes the thread if it is sleeping between attempts.
            mThread.interrupt();
        }
    }

    @Override
    public void write(byte[] frame) throws IOException {
        // The field is read once, so the null check and the writes use the same socket even if the
        // link drops meanwhile.
        BluetoothSocket socket = mSocket;
        if (socket == null) {
            throw new IOException("Not connected");
        }
        socket.getOutputStream().write(frame);
        socket.getOutputStream().flush();
    }
}
