/*
 * A single callback with no arguments, called once some value has been updated.
 */
package com.syrabex.gorillatracks.services.broadcast;

public interface LastSyncValueChangeListener {
    void valueUpdated();
}
