package com.syrabex.gorillatracks.eventbus;

/**
 * An EventBus command for DriverActivity, told apart by its type number.
 */
public class MessageEvent {

    private final int mType;

    public MessageEvent(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
