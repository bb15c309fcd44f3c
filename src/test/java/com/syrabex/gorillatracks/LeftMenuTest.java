/*
 * Checks the unidentified-log sync progress in the left-menu activity: a start broadcast shows 0
 * %, and a progress broadcast above 100 is shown capped at 100 %. MenuActivity is a minimal
 * BaseLeftMenuActivity host that other tests reuse to watch navigation.
 */
package com.syrabex.gorillatracks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.services.eld.EldService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeftMenuTest {

    public static class MenuActivity extends BaseLeftMenuActivity {
        /**
         * The last menu id passed to onLeftMenuSelected, 0 until one is chosen; other tests poll
         * it to know navigation has ended.
         */
        int mSelected;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_driver);
            setup();
            initUnidentifiedLogProgress();
        }

        @Override
        protected void onLeftMenuSelected(int id) {
            mSelected = id;
        }
    }

    @Test
    public void unidentifiedLogSyncShowsItsProgressCapped() {
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        TextView progress = activity.findViewById(R.id.syncProgress);

        // The package makes the broadcast reach this app's receivers, and idling the main looper
        // lets the receiver update the text before each assert.
        activity.sendBroadcast(new Intent(EldService.ACTION_UNIDENTIFIED_SYNC_STARTED).setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0 %", progress.getText().toString());

        activity.sendBroadcast(new Intent(EldService.ACTION_UNIDENTIFIED_SYNC_PROGRESS).setPackage(activity.getPackageName())
                .putExtra("progress", 130));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("100 %", progress.getText().toString());
    }
}
