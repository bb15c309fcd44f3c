/*
 * Base for each step of the BLE channel. A state reaches the channel, its context, reconnect rate
 * and wake lock only through the steps handler it is built with. It hands control on by posting
 * the next state to that handler. start and close do nothing here, so a subclass overrides only
 * the ones it needs.
 */
package com.syrabex.hodinv.eldlib.channel.ble;

import android.content.Context;

/** One step of the BLE channel; the steps handler closes it before it starts the next. */
public abstract class BleChannelState {
    protected final BleStepsHandler mStepsHandler;

    public BleChannelState(BleStepsHandler h) {
        mStepsHandler = h;
    }

    public void start() {
    }

    public void close() {
    }

    protected Context getContext() {
        return mStepsHandler.getChannel().getContext();
    }

    protected long getReconnectRate() {
        return mStepsHandler.getChannel().getReconnectRate();
    }

    protected void acquireWakeLock() {
        mStepsHandler.getChannel().setWakeLock(true);
    }

    protected void releaseWakeLock() {
        mStepsHandler.getChannel().setWakeLock(false);
    }

    /**
     * Sets the waited flag before telling the listener, so the next onFound call in the scanning
     * state reports true and then clears the flag.
     */
    protected void postWaiting() {
        mStepsHandler.setWaited(true);
        mStepsHandler.getChannel().getStatusListener().onWaiting();
    }

    /**
     * The change is queued rather than run at once, so the current state finishes its own code
     * before the handler closes it and starts the new one.
     */
    protected void postNewState(BleChannelState state) {
        mStepsHandler.postNewState(state);
    }
}
