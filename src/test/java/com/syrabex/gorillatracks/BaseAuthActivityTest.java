/*
 * Checks the update prompt of the authenticated base activity. AuthActivity is a minimal concrete
 * subclass: it sets a layout, calls setup and leaves the remaining hooks empty. The test puts a
 * latest version code of 29 in the server's data, turns on the update listener and waits for a
 * dialog whose message is the update-available text.
 */
package com.syrabex.gorillatracks;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.TextView;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.eventbus.MessageEvent;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseAuthActivityTest {

    public static class AuthActivity extends BaseAuthActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_driver);
            setup();
        }

        @Override
        protected void onLeftMenuSelected(int id) {
        }

        @Override
        public void doBeforeNetworkLogout(boolean wipeSession) {
            // Completes the pre-logout step at once with the given wipe flag, so a logout goes
            // ahead with no extra work.
            onPreProcessCompleted(wipeSession);
        }

        @Override
        public void doAfterNetworkLogout() {
        }

        @Override
        @Subscribe
        public void onEventTriggered(MessageEvent event) {
        }
    }

    @Rule
    public final FleetServerRule mFleet = new FleetServerRule();

    @Test
    public void newerVersionOnTheServerOffersTheUpdate() throws Exception {
        mFleet.server.getData().addProperty("latestAppVersionCode", 29);
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        activity.setUpdateVersionListener(true);
        // The dialog may appear only after background work, so the test waits for it instead of
        // checking right after setup.
        FleetServerRule.await(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.update_available), message.getText().toString());
    }
}
