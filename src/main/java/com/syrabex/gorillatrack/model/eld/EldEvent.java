/*
 * An immutable, serializable pair of an ELD event type and its value as text, both set once by the
 * constructor.
 */
package com.syrabex.gorillatrack.model.eld;

import java.io.Serializable;

public class EldEvent implements Serializable {

    private final EldEventType mType;
    private final String mValue;

    public EldEvent(EldEventType type, String value) {
        mType = type;
        mValue = value;
    }

    public EldEventType getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }
}
