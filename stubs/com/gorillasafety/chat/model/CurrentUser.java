package com.gorillasafety.chat.model;

/** Stand-in for the chat library's user (not served): a name and the fleet user id. */
public class CurrentUser {
    private final String mName;
    private final Long mId;

    public CurrentUser(String name, Long id) {
        mName = name;
        mId = id;
    }
}
