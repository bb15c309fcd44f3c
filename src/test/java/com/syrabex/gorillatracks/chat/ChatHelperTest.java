package com.syrabex.gorillatracks.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.gorillasafety.chat.Utilities.ChatManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fleetserver.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class ChatHelperTest {

    @Test
    public void chatUsersAreTheCompanysOtherUsersFromTheServer() throws Exception {
        FleetServer server = new FleetServer(FleetServer.DATA_FILE, 0);
        System.setProperty("fleetserver.url", server.getBaseUrl());
        JsonObject colleague = new JsonObject();
        colleague.addProperty("id", 2);
        colleague.addProperty("companyId", 1);
        colleague.addProperty("firstName", "Sam");
        colleague.addProperty("lastName", "Second");
        server.getData().getAsJsonArray("drivers").add(colleague);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.app.gorillafleetintelligence.CREDENTIALS", Context.MODE_PRIVATE)
                .edit().putString("KEY_AUTH_TOKEN", "stand-in-driver-token").commit();
        try {
            ChatHelper.getChatUsersList(null);
            for (int i = 0; i < 100 && ChatManager.getInstance().getUserList().isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            server.stop();
        }
        assertEquals(1, ChatManager.getInstance().getUserList().size());
    }
}
