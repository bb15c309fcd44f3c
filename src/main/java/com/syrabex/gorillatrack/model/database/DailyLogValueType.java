/*
 * The kinds of value a daily log records: engine on and ELD tampered.
 */
package com.syrabex.gorillatrack.model.database;

public enum DailyLogValueType {
    ENGINE_ON,
    ELD_TAMPERED
}
