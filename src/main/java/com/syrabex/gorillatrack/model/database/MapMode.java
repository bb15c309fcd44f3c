package com.syrabex.gorillatrack.model.database;

/**
 * The map style. Stored by ordinal, so the order is part of the contract.
 */
public enum MapMode {
    NORMAL,
    NIGHT,
    AUTO;

    public static MapMode getModeByOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : NORMAL;
    }
}
