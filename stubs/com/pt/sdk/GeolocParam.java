/* Stand-in for the PacificTrack PT30 SDK (not served): only what EldApplication uses. */
package com.pt.sdk;

import java.math.BigDecimal;

public class GeolocParam {
    public BigDecimal latitude;
    public BigDecimal longitude;
    public int satCount;
    public int speed;
    public int heading;
}
