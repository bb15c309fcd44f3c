/* Stand-in for the PacificTrack PT30 SDK (not served): only what EldApplication uses. */
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.DateTimeParam;
import com.pt.sdk.GeolocParam;
import com.pt.sdk.TelemetryEvent;

import java.math.BigDecimal;

/** Reads a telemetry event out of an EVENT request. */
public class TelemetryEventHandler {
    public final TelemetryEvent mTm = new TelemetryEvent();

    public TelemetryEventHandler(BaseRequest req) {
        mTm.mEvent = TelemetryEvent.Event.valueOf(req.getValue(BaseRequest.Key.EVENT));
        mTm.mSeq = req.getValue(BaseRequest.Key.SEQ);
        mTm.mIsLive = "1".equals(req.getValue(BaseRequest.Key.LIVE));
        mTm.mObd2 = req.getValue(BaseRequest.Key.OBD2);
        mTm.mRpm = Integer.valueOf(req.getValue(BaseRequest.Key.RPM));
        mTm.mVelocity = Integer.valueOf(req.getValue(BaseRequest.Key.SPEED));
        mTm.mOdometer = Double.valueOf(req.getValue(BaseRequest.Key.ODOMETER));
        mTm.mEngineHours = Double.valueOf(req.getValue(BaseRequest.Key.ENGINE_HOURS));
        mTm.mGeoloc = new GeolocParam();
        mTm.mGeoloc.latitude = new BigDecimal(req.getValue(BaseRequest.Key.LAT));
        mTm.mGeoloc.longitude = new BigDecimal(req.getValue(BaseRequest.Key.LON));
        mTm.mGeoloc.satCount = Integer.parseInt(req.getValue(BaseRequest.Key.SATS));
        mTm.mGeoloc.speed = mTm.mVelocity;
        mTm.mGeoloc.heading = Integer.parseInt(req.getValue(BaseRequest.Key.HEADING));
        mTm.mDateTime = new DateTimeParam();
        mTm.mDateTime.date = req.getValue(BaseRequest.Key.DATE);
        mTm.mDateTime.time = req.getValue(BaseRequest.Key.TIME);
    }
}
