/*
 * Carries one immutable snapshot of the sound service: its state, the track number and count while
 * playing, and the recorded milliseconds while recording. Each public constructor fills only the
 * fields of its case and leaves the others 0. The constructors all go through the private one.
 */
package com.syrabex.gorillatracks.services.sound;

public class FullStateInfo {

    private final ServiceState mState;
    private final int mTrackNumber;
    private final int mTracksCount;
    private final long mPosition;

    public FullStateInfo() {
        this(ServiceState.WAIT, 0, 0, 0);
    }

    /**
     * @param position milliseconds recorded so far
     */
    public FullStateInfo(long position) {
        this(ServiceState.RECORDING, 0, 0, position);
    }

    public FullStateInfo(ServiceState state, int trackNumber, int tracksCount) {
        this(state, trackNumber, tracksCount, 0);
    }

    private FullStateInfo(ServiceState state, int trackNumber, int tracksCount, long position) {
        mState = state;
        mTrackNumber = trackNumber;
        mTracksCount = tracksCount;
        mPosition = position;
    }

    public ServiceState getState() {
        return mState;
    }

    public int getTrackNumber() {
        return mTrackNumber;
    }

    public int getTracksCount() {
        return mTracksCount;
    }

    public long getPosition() {
        return mPosition;
    }
}
