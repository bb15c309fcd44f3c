/*
 * Keeps one process-wide receiver for bond-state broadcasts and forwards a lost bond to the
 * registered host. register takes one object that is both the Context to register with and the
 * listener. It unregisters any earlier host first, so at most one host receives calls.
 */
package com.syrabex.hodinv.eldlib.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

/** Watches bond changes and asks its listener to bond again when a device loses its bond. */
public class BondStateManager {

    public interface BondStateListener {
        void bondDevice(BluetoothAdapter adapter);
    }

    private static final BondStateManager sInstance = new BondStateManager();

    private Context mContext;
    private BondStateListener mListener;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras default to ERROR, which matches neither bond state, so such
            // broadcasts only log.
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            int previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
            ConnectionLog.d("CONNECTION", "Bond state " + previous + " -> " + state);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Only a drop from bonded to none calls the listener. Other transitions, or a missing
            // adapter or host, only log.
            if (state == BluetoothDevice.BOND_NONE && previous == BluetoothDevice.BOND_BONDED && adapter != null
                    && mListener != null) {
                mListener.bondDevice(adapter);
            }
        }
    };

    public static BondStateManager getmInstance() {
        return sInstance;
    }

    public <T extends Context & BondStateListener> void register(T host) {
        unRegister();
        mContext = host;
        mListener = host;
        host.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    public void unRegister() {
        // Does nothing when nothing is registered, so it may be called twice or before register.
        if (mContext != null) {
            mContext.unregisterReceiver(mReceiver);
            mContext = null;
            mListener = null;
        }
    }
}
