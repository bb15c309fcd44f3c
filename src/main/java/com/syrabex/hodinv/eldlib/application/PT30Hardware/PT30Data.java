package com.syrabex.hodinv.eldlib.application.PT30Hardware;

public interface PT30Data {
    /** The override odometer stored on the PT30, when found. */
    void onReadOverrideOdo(double odometer, boolean found);
}
