package com.syrabex.gorillatracks.services.sound;

/**
 * Travels as its ordinal between SoundServiceHelper and SoundService.
 */
public enum SoundServiceActions {
    RECORD,
    START_PLAYING,
    DONE
}
