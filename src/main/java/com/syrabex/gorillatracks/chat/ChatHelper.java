/*
 * Loads chat contacts: one static call enqueues the fleet server's chat-users request and, on
 * success, replaces ChatManager's user list with one CurrentUser per array element. Each
 * CurrentUser is named by first and last name joined with a space and keyed by id.
 */
package com.syrabex.gorillatracks.chat;

import android.app.Activity;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.gorillasafety.chat.Utilities.ChatManager;
import com.gorillasafety.chat.model.CurrentUser;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;

import java.util.ArrayList;
import java.util.List;

public class ChatHelper {

    /**
     * Fetches the company's other users from the fleet server into the chat user list; on a
     * failure the list stays as it was.
     */
    public static void getChatUsersList(Activity activity) {
        NetworkProvider provider = NetworkProvider.getProvider();
        provider.enqueueCall(provider.getChatService().getChatUsers(), new ApiCallback<JsonArray>() {
            @Override
            public void onSuccess(JsonArray response) {
                // The list is built whole before being set, so ChatManager never sees a
                // half-filled list.
                List<CurrentUser> chatUsers = new ArrayList<>();
                for (JsonElement element : response) {
                    JsonObject user = element.getAsJsonObject();
                    // Each element must carry firstName, lastName and id; for example, first A and
                    // last B give the name "A B".
                    chatUsers.add(new CurrentUser(user.get("firstName").getAsString() + " " + user.get("lastName").getAsString(),
                            user.get("id").getAsLong()));
                }
                ChatManager.getInstance().setUserList(chatUsers);
            }

            @Override
            public void onFailure(ApiError error) {
                Log.e("Chat", "Chat users not fetched");
            }
        });
    }
}
