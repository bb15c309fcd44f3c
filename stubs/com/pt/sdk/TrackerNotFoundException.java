/* Stand-in for the PacificTrack PT30 SDK (not served): only what EldApplication uses. */
package com.pt.sdk;

public class TrackerNotFoundException extends Exception {
    public TrackerNotFoundException(String message) {
        super(message);
    }
}
