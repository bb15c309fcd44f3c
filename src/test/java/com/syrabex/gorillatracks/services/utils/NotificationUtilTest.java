package com.syrabex.gorillatracks.services.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilTest {

    @Test
    public void foregroundNotificationCreatesTheGeneralChannelItPostsTo() {
        Context context = RuntimeEnvironment.getApplication();
        Notification notification = NotificationUtil.getNotificationForForegroundService(context, Activity.class);

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(NotificationUtil.GENERAL_CHANNEL_ID));
        assertEquals(NotificationUtil.GENERAL_CHANNEL_ID, notification.getChannelId());
        assertNotNull(notification.contentIntent);
    }
}
