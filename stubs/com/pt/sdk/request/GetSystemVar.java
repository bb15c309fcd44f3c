/* Stand-in for the PacificTrack PT30 SDK (not served): only what EldApplication uses. */
package com.pt.sdk.request;

public class GetSystemVar {
    public final String mName;

    public GetSystemVar(String name) {
        mName = name;
    }
}
