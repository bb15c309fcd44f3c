/* Stand-in for the PacificTrack PT30 SDK (not served): only what EldApplication uses. */
package com.pt.sdk;

public class TSError {
    public final int mCode;
    public final String mCause;

    public TSError(int code, String cause) {
        mCode = code;
        mCause = cause;
    }
}
