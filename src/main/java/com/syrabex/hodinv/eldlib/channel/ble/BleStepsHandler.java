/*
 * Serialises the BLE channel's state changes on the main looper. postNewState queues a step that
 * does nothing once the channel is closed. Otherwise it closes the current state, then stores and
 * starts the new one. closeState drops everything queued and closes the current state. mWaited is
 * the flag that states set and read between a wait and the next find.
 */
package com.syrabex.hodinv.eldlib.channel.ble;

import android.os.Handler;
import android.os.Looper;

/** Runs the BLE channel's states one after another on the main thread. */
public class BleStepsHandler extends Handler {
    private final BleChannel mChannel;
    private BleChannelState mState;
    /**
     * Volatile, so a read from another thread sees the latest write.
     */
    private volatile boolean mWaited;

    BleStepsHandler(BleChannel channel) {
        super(Looper.getMainLooper());
        mChannel = channel;
    }

    BleChannel getChannel() {
        return mChannel;
    }

    boolean hasWaited() {
        return mWaited;
    }

    void setWaited(boolean waited) {
        mWaited = waited;
    }

    /**
     * Always asynchronous: even a call from the main thread takes effect on a later pass of the
     * looper.
     */
    public void postNewState(final BleChannelState state) {
        post(new Runnable() {
            @Override
            public void run() {
                if (mChannel.isClosed()) {
                    return;
                }
                if (mState != null) {
                    mState.close();
                }
                mState = state;
                state.start();
            }
        });
    }

    void closeState() {
        // Removing all queued runnables first stops a pending state change or state timeout from
        // starting anything after this.
        removeCallbacksAndMessages(null);
        if (mState != null) {
            mState.close();
            mState = null;
        }
    }
}
