package com.syrabex.gorillatracks.chat;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.gorillasafety.chat.Utilities.ChatManager;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatHelperTest {

    @Test
    public void chatUsersAreTheCompanysOtherUsers() throws Exception {
        for (long id = 1; id <= 3; id++) {
            DatabaseProvider.getInstance().getUserDao().create(
                    new Gson().fromJson("{\"mId\":" + id + ",\"mFirstName\":\"A\",\"mLastName\":\"B\"}", User.class));
        }
        RulesHolder.getInstance().setCurrentUserId(2L);

        ChatHelper.getChatUsersList(null);

        assertEquals(2, ChatManager.getInstance().getUserList().size());
    }
}
