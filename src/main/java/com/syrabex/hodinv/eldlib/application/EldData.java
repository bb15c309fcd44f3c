/*
 * Callbacks through which the ELD link reports to the app: connection and tamper state, vehicle
 * identity, telemetry, unidentified-driving sync progress and records, and a good, warning, error
 * or failure level for each ParamType.
 */
package com.syrabex.hodinv.eldlib.application;

import java.util.ArrayList;

/** What the ELD link reports to the app. Distances in km, speeds in km/h. */
public interface EldData {
    void notifyNewState(ConnectionState state);

    void triggerTamperedDialog(int retryCount);

    void notifyFoundState(boolean originTamper);

    /**
     * Two VIN forms: raw bytes with a source byte, or an already decoded string, which is the form
     * GeometrisManager passes.
     */
    void onVIN(byte source, byte[] vin);

    void onVIN(String vin);

    void onEngine(boolean on);

    void onEngineHours(double engineHours);

    void onVelocity(double velocity);

    void onOdometer(double odometer);

    void onOdometerRaw(double total, double trip, boolean high);

    void onLocation(double latitude, double longitude);

    void onSimmaVersion(int hardwareVersion, int softwareVersion);

    void onSerialKey(String serialKey);

    void onPacificTrackOBD2Tag(String obd2Tag);

    void onUnIdentifiedSyncStarted();

    void newBatchFound(EldBatchData data);

    void onProgress(int progress);

    void onUnIdentifiedLogCompleted(ArrayList<EldBatchData> data, int count, boolean partial);

    void onGood(ParamType type);

    void onWarning(ParamType type);

    void onError(ParamType type);

    void onFailure(ParamType type);
}
