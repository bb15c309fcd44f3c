/*
 * Calls the listener's onWaitComplete on this thread after sleeping a given number of
 * milliseconds, 5000 by default.
 */
package com.syrabex.hodinv.eldlib.BTGatt;

/** Calls the listener after a wait unless cancelled first. */
public class EldAppWaitThread extends Thread {
    private static final int DEFAULT_WAIT = 5000;

    private final WaitCompleteListener mListener;
    private final int mWaitMillis;
    private volatile boolean mCancelled;

    public EldAppWaitThread(WaitCompleteListener listener, int waitMillis) {
        mListener = listener;
        mWaitMillis = waitMillis;
    }

    public EldAppWaitThread(WaitCompleteListener listener) {
        this(listener, DEFAULT_WAIT);
    }

    @Override
    public void run() {
        try {
            Thread.sleep(mWaitMillis);
        } catch (InterruptedException e) {
            // An interrupt, from cancel or anywhere else, ends the thread without calling the
            // listener.
            return;
        }
        // The volatile flag covers a cancel that lands after the sleep has ended, when the
        // interrupt alone would no longer stop the call.
        if (!mCancelled) {
            mListener.onWaitComplete();
        }
    }

    public void cancel() {
        mCancelled = true;
        interrupt();
    }
}
