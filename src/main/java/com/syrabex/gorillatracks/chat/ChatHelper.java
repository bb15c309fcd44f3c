package com.syrabex.gorillatracks.chat;

import android.app.Activity;
import android.util.Log;

import com.gorillasafety.chat.Utilities.ChatManager;
import com.gorillasafety.chat.model.CurrentUser;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ChatHelper {

    /**
     * The chat users are the company's other users, as the sign-in download stored them.
     */
    public static void getChatUsersList(Activity activity) {
        Long currentUserId = RulesHolder.getInstance().getCurrentUserId();
        List<CurrentUser> chatUsers = new ArrayList<>();
        try {
            for (User user : DatabaseProvider.getInstance().getUserDao().queryForAll()) {
                if (!user.getId().equals(currentUserId)) {
                    chatUsers.add(new CurrentUser(user.getFirstName() + " " + user.getLastName(), user.getId()));
                }
            }
        } catch (SQLException e) {
            Log.e("Chat", "Chat users not read", e);
            return;
        }
        ChatManager.getInstance().setUserList(chatUsers);
    }
}
