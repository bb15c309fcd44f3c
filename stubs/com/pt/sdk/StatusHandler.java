/* Stand-in for the PacificTrack PT30 SDK (not served): only what EldApplication uses. */
package com.pt.sdk;

import android.content.Context;

public interface StatusHandler {
    void onRecv(Context ctx, BaseStatus status);

    void onError(Context ctx);
}
