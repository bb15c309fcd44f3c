/* Stand-in for the PacificTrack PT30 SDK (not served): only what EldApplication uses. */
package com.pt.sdk;

/** date "yyyy-MM-dd" and time "HH:mm:ss", UTC. */
public class DateTimeParam {
    public String date;
    public String time;

    @Override
    public String toString() {
        return date + "T" + time;
    }
}
