/*
 * Maps each compliance malfunction type to the base name of its log. The name is fixed per
 * constant and read through getLogName.
 */
package com.syrabex.gorillatracks.services.eld.malfunctions.logging;

/** The malfunction log files, one per malfunction type. */
public enum MalfunctionLogType {
    POWER_COMPLIANCE_MALFUNCTION("power_malfunction"),
    DATA_RECORDING_COMPLIANCE_MALFUNCTION("data_recording_malfunction"),
    ENGINE_SYNCHRONIZATION_COMPLIANCE_MALFUNCTION("engine_sync_malfunction"),
    POSITIONING_COMPLIANCE_MALFUNCTION("positioning_malfunction"),
    DATA_TRANSFER_COMPLIANCE_MALFUNCTION("data_transfer_malfunction");

    /**
     * Log base name given to the constant at its declaration.
     */
    private final String mLogName;

    MalfunctionLogType(String logName) {
        mLogName = logName;
    }

    public String getLogName() {
        return mLogName;
    }
}
