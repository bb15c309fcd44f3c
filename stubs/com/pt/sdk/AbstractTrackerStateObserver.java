/* Stand-in for the PacificTrack PT30 SDK (not served): only what EldApplication uses. */
package com.pt.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Receives the tracker's state broadcasts. */
public abstract class AbstractTrackerStateObserver extends BroadcastReceiver {
    static final String ACTION_STATE = "com.pt.sdk.ACTION_TRACKER_STATE";
    static final String EXTRA_STATE = "state";
    static final String STATE_CONNECTED = "connected";
    static final String STATE_SYNCED = "synced";
    static final String STATE_DISCONNECTED = "disconnected";

    public void register(Context context) {
        context.registerReceiver(this, new IntentFilter(ACTION_STATE));
    }

    /**
     * Only connected, synced and disconnected states reach a hook in this stub; discovery, errors
     * and firmware updates, which the SDK reports through the other hooks, never do here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(EXTRA_STATE);
        if (STATE_CONNECTED.equals(state)) {
            onConnected();
        } else if (STATE_SYNCED.equals(state)) {
            onSynced();
        } else if (STATE_DISCONNECTED.equals(state)) {
            onDisconnected();
        }
    }

    public void onConnected() {
    }

    public void onDiscovered() {
    }

    public void onSynced() {
    }

    public void onFwUptodate() {
    }

    public void onDisconnected() {
    }

    public void onError(TSError err) {
    }

    public void onFwUpgradeCompleted() {
    }

    public void onFwUpgradeFailed(TSError err) {
    }

    public void onFwUpgradeProgress(Integer progress) {
    }

    public void onDiagsDump(String msg) {
    }

    public void onDiagsDumpFailed(TSError err) {
    }
}
