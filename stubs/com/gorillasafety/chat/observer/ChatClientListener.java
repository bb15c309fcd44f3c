package com.gorillasafety.chat.observer;

/** Stand-in for the chat library's client listener (not served). */
public interface ChatClientListener {
    void onClientCreationFailed();

    void onSynchronisationCompleted();
}
