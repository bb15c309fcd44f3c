package com.syrabex.hodinv.eldlib.channel;

import com.syrabex.hodinv.eldlib.EldController;

import java.io.IOException;

/** A link to the ELD device that keeps reconnecting until closed. */
public abstract class EldChannel {
    protected volatile EldStatusListener mStatusListener;
    protected volatile long mReconnectRate = 60000;
    protected volatile EldController mController;

    public void setStatusCallback(EldStatusListener listener) {
        mStatusListener = listener;
    }

    public void setReconnectRate(long reconnectRate) {
        mReconnectRate = reconnectRate;
    }

    public long getReconnectRate() {
        return mReconnectRate;
    }

    public EldStatusListener getStatusListener() {
        return mStatusListener;
    }

    /** Starts connecting; received bytes go to controller.onData. */
    public abstract void open(EldController controller);

    public abstract void close();

    public abstract void write(byte[] frame) throws IOException;
}
