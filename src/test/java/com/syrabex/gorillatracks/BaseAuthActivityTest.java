package com.syrabex.gorillatracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.eventbus.MessageEvent;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.utils.CredentialsHelper;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import fleetserver.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class BaseAuthActivityTest {

    public static class AuthActivity extends BaseAuthActivity {
        boolean mAfterLogout;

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
            onPreProcessCompleted(wipeSession);
        }

        @Override
        public void doAfterNetworkLogout() {
            mAfterLogout = true;
        }

        @Override
        @Subscribe
        public void onEventTriggered(MessageEvent event) {
        }
    }

    private FleetServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new FleetServer(FleetServer.DATA_FILE, 0);
        System.setProperty("fleetserver.url", mServer.getBaseUrl());
        RuntimeEnvironment.getApplication().getSharedPreferences("com.app.gorillafleetintelligence.CREDENTIALS", Context.MODE_PRIVATE)
                .edit().putString("KEY_AUTH_TOKEN", "stand-in-driver-token").putLong("KEY_USER_ID", 1).commit();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void logoutEndsTheServerSessionAndWipesTheSignIn() throws Exception {
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        activity.logout(true);
        await(() -> activity.mAfterLogout);

        assertNull(new CredentialsHelper(activity).getUserId());
        assertTrue(activity.isFinishing());
        // The old token no longer opens the server.
        ApiError[] refused = new ApiError[1];
        RuntimeEnvironment.getApplication().getSharedPreferences("com.app.gorillafleetintelligence.CREDENTIALS", Context.MODE_PRIVATE)
                .edit().putString("KEY_AUTH_TOKEN", "stand-in-driver-token").commit();
        NetworkProvider.getProvider().getLatestAppVersionCode(new ApiCallback<Integer>() {
            @Override
            public void onSuccess(Integer response) {
            }

            @Override
            public void onFailure(ApiError error) {
                refused[0] = error;
            }
        });
        await(() -> refused[0] != null);
        assertTrue(refused[0].getMessage().startsWith("401"));
    }

    @Test
    public void newerVersionOnTheServerOffersTheUpdate() throws Exception {
        mServer.getData().addProperty("latestAppVersionCode", 29);
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        activity.setUpdateVersionListener(true);
        await(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.update_available), message.getText().toString());
    }
}
