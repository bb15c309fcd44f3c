/*
 * Immutable holder of one action string, set at construction and read through getAction.
 */
package com.syrabex.gorillatracks.utils.models;

public class EventMessage {
    private final String mAction;

    public EventMessage(String action) {
        mAction = action;
    }

    public String getAction() {
        return mAction;
    }
}
