/* Stand-in for the PacificTrack PT30 SDK (not served): only what EldApplication uses. */
package com.pt.sdk;

import android.content.Context;

public interface RequestHandler {
    void onRecv(Context ctx, BaseRequest req);
}
