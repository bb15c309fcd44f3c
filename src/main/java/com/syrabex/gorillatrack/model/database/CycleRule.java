/*
 * Lists the hours-of-service cycle rules and offers a check for the local-radius rule and the
 * names of all rules.
 */
package com.syrabex.gorillatrack.model.database;

import java.util.ArrayList;
import java.util.List;

/**
 * Hours-of-service cycle rules. The first one is the default.
 */
public enum CycleRule {
    USA_60_7,
    USA_70_8,
    TEXAS_70_7,
    MEXICO,
    CANADA_70_7_SOUTH,
    CANADA_70_7_NORTH,
    CANADA_120_14_SOUTH,
    CANADA_120_14_NORTH,
    LOCAL_RADIUS;

    public boolean isLocalRadius() {
        return this == LOCAL_RADIUS;
    }

    public static List<String> getAllCycleRules() {
        // The names come from values(), so they keep declaration order and the first entry is
        // USA_60_7, the default.
        List<String> names = new ArrayList<>();
        for (CycleRule rule : values()) {
            names.add(rule.name());
        }
        return names;
    }
}
