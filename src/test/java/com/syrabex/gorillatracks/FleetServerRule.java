package com.syrabex.gorillatracks;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.driverscreens.syncprogress.SyncDriverProgressFragment;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.utils.CredentialsHelper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import fleetserver.FleetServer;

/**
 * Test helper: starts the stand-in fleet server before each test, points the app at it and stores
 * its driver's sign-in (token and user id 1), and stops it after. Also the wait, the sign-in's sync
 * and the plain host activity that the tests share.
 */
public class FleetServerRule extends ExternalResource {

    public FleetServer server;

    @Override
    protected void before() throws Exception {
        server = new FleetServer(FleetServer.DATA_FILE, 0);
        System.setProperty("fleetserver.url", server.getBaseUrl());
        RuntimeEnvironment.getApplication().getSharedPreferences("com.app.gorillafleetintelligence.CREDENTIALS", Context.MODE_PRIVATE)
                .edit().putString("KEY_AUTH_TOKEN", "stand-in-driver-token").putLong("KEY_USER_ID", 1).commit();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Runs the main looper until condition holds, for at most five seconds, and asserts it. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The sign-in's sync after a stored sign-in, in a host activity: it stores the server's settings. */
    public static void syncTheSignIn() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        new CredentialsHelper(app).markLoginPass();
        Robolectric.buildActivity(HostActivity.class).setup().get().startFragment(new SyncDriverProgressFragment());
        await(() -> new PreferencesHelper(app).getDriverId() == 1);
    }

    /** The texts a PlainContentFragment screen shows, its title first. */
    public static List<String> lines(Activity activity) {
        ViewGroup lines = activity.findViewById(R.id.lyt_lines);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < lines.getChildCount(); i++) {
            texts.add(((TextView) lines.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** A toolbar activity with the driver window's layout, to host one screen. */
    public static class HostActivity extends BaseToolbarActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_driver);
            setup();
        }

        @Override
        public void toggleMenu() {
        }

        @Override
        public void setMenuEnabled(boolean enable) {
        }
    }
}
