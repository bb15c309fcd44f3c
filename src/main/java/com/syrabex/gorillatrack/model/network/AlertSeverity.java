package com.syrabex.gorillatrack.model.network;

/**
 * Travels as its ordinal in RulesFullResult, so the order is part of the contract.
 */
public enum AlertSeverity {
    ORANGE
}
