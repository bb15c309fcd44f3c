/*
 * Lists the four states a work order can take.
 */
package com.syrabex.gorillatrack.model.database;

public enum WorkOrderState {
    SCHEDULED,
    AWAITING_PARTS,
    IN_PROGRESS,
    COMPLETED
}
