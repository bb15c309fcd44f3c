/*
 * Runs SoundService through SoundServiceHelper. Each helper call's start intent is taken from the
 * shadow application and passed to a Robolectric-built service, and the state broadcasts come back
 * to a receiver that keeps the latest FullStateInfo. The main looper advances in fake time so that
 * recording time and track playback move forward. The single test covers recording, playing one
 * inspection's tracks, stopping, and re-registering the listener.
 */
package com.syrabex.gorillatracks.services.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundServiceHelperTest {

    /**
     * Overwritten by each state broadcast. It is set to null before the last check so that only
     * the broadcast caused by registering can fill it.
     */
    private FullStateInfo mLastState;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mLastState = SoundServiceHelper.getInfoFromIntent(intent);
        }
    };

    @Test
    public void recordPlayAndStopReachTheServiceAndReportItsState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registered before any command, so no state broadcast from the service is missed.
        SoundServiceHelper.registerStateListener(mReceiver, app);

        SoundServiceHelper.startRecording("42_1.m4a", app);
        // Robolectric records started services rather than running them; resolveService confirms
        // the intent targets SoundService.
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(SoundService.class.getName(),
                app.getPackageManager().resolveService(command, 0).serviceInfo.name);
        ServiceController<SoundService> service =
                Robolectric.buildService(SoundService.class, command).create().startCommand(0, 1);
        // Two seconds of fake time; the reported position equals the 2000 ms advanced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(ServiceState.RECORDING, mLastState.getState());
        assertEquals(2000, mLastState.getPosition());

        // Empty files with 500 ms duration and 0 preparation delay in ShadowMediaPlayer. A track
        // count of 2 shows that only the two "42_" files belong to inspection 42.
        for (String name : new String[]{"42_1.m4a", "42_2.m4a", "7_1.m4a"}) {
            File track = new File(app.getFilesDir(), name);
            assertTrue(track.createNewFile());
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getPath()),
                    new ShadowMediaPlayer.MediaInfo(500, 0));
        }
        SoundServiceHelper.startPlayingTracksOfInspection(42L, app);
        // withIntent keeps the same service instance and gives it the new command.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ServiceState.PLAYING, mLastState.getState());
        assertEquals(1, mLastState.getTrackNumber());
        assertEquals(2, mLastState.getTracksCount());
        // 600 ms is past the first track's 500 ms, so playback has moved to track 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(2, mLastState.getTrackNumber());

        SoundServiceHelper.stop(app);
        // Robolectric only records stopService, so the test checks the intent and then destroys
        // the service itself.
        assertEquals(SoundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        mLastState = null;
        SoundServiceHelper.registerStateListener(mReceiver, app);
        // No looper idle follows registration, so the WAIT state reaches the receiver during
        // registerStateListener itself.
        assertEquals(ServiceState.WAIT, mLastState.getState());
    }
}
