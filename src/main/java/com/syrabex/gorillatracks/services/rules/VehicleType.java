/*
 * Declares the two vehicle kinds and returns their constant names as strings in declaration order,
 * so Property always comes first.
 */
package com.syrabex.gorillatracks.services.rules;

import java.util.ArrayList;
import java.util.List;

/**
 * The first one is the default.
 */
public enum VehicleType {
    Property,
    Passenger;

    public static List<String> getAllVehicleTypes() {
        List<String> names = new ArrayList<>();
        for (VehicleType type : values()) {
            names.add(type.name());
        }
        return names;
    }
}
