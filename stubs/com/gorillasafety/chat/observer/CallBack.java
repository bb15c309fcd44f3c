package com.gorillasafety.chat.observer;

/** Stand-in for the chat library's user-fetch callback (not served). */
public interface CallBack {
    void onUserFetchCompleted();
}
