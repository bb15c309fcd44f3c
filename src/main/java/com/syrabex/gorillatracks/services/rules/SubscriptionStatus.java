package com.syrabex.gorillatracks.services.rules;

/**
 * Paid features. The fleet server lists a user's subscriptions by ordinal, so the order is part
 * of the contract.
 */
public enum SubscriptionStatus {
    ACCIDENTS,
    DAILY_DOCUMENTS,
    FUEL_TRACKER,
    DOT_INSPECTIONS,
    DVIR_INSPECTIONS,
    MECHANIC,
    POLICIES_AND_PROCEDURES
}
