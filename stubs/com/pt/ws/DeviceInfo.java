/* Stand-in for the PacificTrack PT30 SDK (not served): only what EldApplication uses. */
package com.pt.ws;

public class DeviceInfo {
    public String SN;
    public String product;
    public String mvi;
    public String bvi;
}
