package com.syrabex.gorillatracks.services.sound;

/**
 * Travels as its ordinal; WAIT must stay first, because a missing state extra reads as 0.
 */
public enum ServiceState {
    WAIT,
    RECORDING,
    PLAYING
}
