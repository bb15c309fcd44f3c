package com.syrabex.gorillatrack.model.network;

/**
 * Alerts, violations and ELD malfunctions. Travels as its ordinal in RulesFullResult, so the
 * order is part of the contract.
 */
public enum ViolationType {
    DRIVING_ALARM,
    BREAK_ALARM,
    DAILY_LOG_NOT_SIGNED,
    IBEACON_VALIDATION_FAIL,
    POWER_COMPLIANCE_MALFUNCTION,
    ENGINE_SYNCHRONIZATION_COMPLIANCE_MALFUNCTION,
    POSITIONING_COMPLIANCE_MALFUNCTION,
    DATA_RECORDING_COMPLIANCE_MALFUNCTION,
    DATA_TRANSFER_COMPLIANCE_MALFUNCTION,
    MISSING_REQUIRED_DATA_DATA_DIAGNOSTIC
}
