/*
 * The kinds of ELD event; engine start is the only one.
 */
package com.syrabex.gorillatrack.model.eld;

public enum EldEventType {
    ENGINE_ON
}
