/* Stand-in for the PacificTrack PT30 SDK (not served): only what EldApplication uses. */
package com.pt.sdk.status;

public class AckEvent {
    public final int mStatus;
    public final String mSeq;
    public final String mDate;

    public AckEvent(int status, String seq, String date) {
        mStatus = status;
        mSeq = seq;
        mDate = date;
    }
}
