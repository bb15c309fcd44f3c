/*
 * Stand-in for the chat library's manager (not served): keeps the active user and the chat user
 * list. There is no chat backend here, so creating a client fails and no client or unread
 * message exists.
 */
package com.gorillasafety.chat.Utilities;

import com.gorillasafety.chat.model.CurrentUser;
import com.gorillasafety.chat.observer.CallBack;
import com.gorillasafety.chat.observer.ChatClientListener;

import java.util.ArrayList;
import java.util.List;

public class ChatManager {
    private static final ChatManager sInstance = new ChatManager();

    private CurrentUser mActiveUser;
    private List<CurrentUser> mUserList = new ArrayList<>();
    private String mAccessToken;

    public static ChatManager getInstance() {
        return sInstance;
    }

    public Object getChatClient() {
        return null;
    }

    public int[] getTotalUnreadCount() {
        return new int[] {0};
    }

    public String retrieveAccessToken() {
        return mAccessToken;
    }

    public void createChatClient(String token, CallBack callBack, ChatClientListener listener) {
        mAccessToken = token;
        listener.onClientCreationFailed();
    }

    public List<CurrentUser> getUserList() {
        return mUserList;
    }

    public void setUserList(List<CurrentUser> userList) {
        mUserList = userList;
    }

    public void setActiveUser(CurrentUser activeUser) {
        mActiveUser = activeUser;
    }
}
