package com.syrabex.hodinv.eldlib.channel;

public interface EldStatusListener {
    void onConnect();

    /** The link is down and the channel waits before it tries again. */
    void onWaiting();

    /** The device was found again; originTamper when the search followed a wait. */
    void onFound(boolean originTamper);
}
