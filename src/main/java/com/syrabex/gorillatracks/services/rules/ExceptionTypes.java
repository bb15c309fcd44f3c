package com.syrabex.gorillatracks.services.rules;

import java.util.ArrayList;
import java.util.List;

/**
 * Hours-of-service exceptions, in the order of the exceptions_values array (OilFieldException at
 * index 2).
 */
public enum ExceptionTypes {
    Minutes30,
    AdverseConditions,
    OilFieldException;

    public static List<String> getAllExceptions() {
        List<String> names = new ArrayList<>();
        for (ExceptionTypes type : values()) {
            names.add(type.name());
        }
        return names;
    }
}
