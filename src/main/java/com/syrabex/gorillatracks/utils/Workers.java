package com.syrabex.gorillatracks.utils;

/**
 * Unique names of the app's WorkManager work.
 */
public enum Workers {
    SYNC_LOGS_WORK
}
