/* Stand-in for the PacificTrack PT30 SDK (not served): only what EldApplication uses. */
package com.pt.sdk;

public class TSError {
    public int mCode;
    public String mCause;
}
