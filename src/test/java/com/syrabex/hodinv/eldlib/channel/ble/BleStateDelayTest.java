/*
 * Follows a BLE channel through a scan timeout and a close. EldController opens the channel with a
 * 5000 ms reconnect rate, and it starts one LE scan. After 5000 ms of fake looper time without the
 * device, it stops scanning, calls onWaiting and sets an RTC_WAKEUP alarm. Sending the alarm's
 * PendingIntent starts the scan again, and closing the controller during a second wait removes
 * both the alarm and its wake-up receiver.
 */
package com.syrabex.hodinv.eldlib.channel.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.syrabex.hodinv.eldlib.EldController;
import com.syrabex.hodinv.eldlib.channel.EldChannelCreator;
import com.syrabex.hodinv.eldlib.channel.EldChannelType;
import com.syrabex.hodinv.eldlib.channel.EldStatusListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BleStateDelayTest {
    /**
     * Counts onWaiting calls; the other callbacks have no effect here.
     */
    private int mWaiting;

    @Test
    public void delayReportsWaitingThenScansAgainOnTheAlarmAndCloseEndsTheWait() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter must report enabled before the channel can scan.
        shadowOf(adapter).setEnabled(true);
        BleChannel channel = (BleChannel) EldChannelCreator.createChannel(EldChannelType.BLE, context, "00:11:22:33:44:66");
        channel.setStatusCallback(new EldStatusListener() {
            @Override
            public void onConnect() {
            }

            @Override
            public void onWaiting() {
                mWaiting++;
            }

            @Override
            public void onFound(boolean originTamper) {
            }
        });
        EldController controller = new EldController(channel);
        // Set before open() so that the first scan already uses the 5000 ms limit.
        controller.setReconnectRate(5000);
        controller.open();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one LE scan is registered after opening.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

        // Not seen within the reconnect rate: the channel waits on an alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // One timeout has produced one wait, and the scan was stopped.
        assertEquals(1, mWaiting);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);

        // Sending the PendingIntent does what the alarm would do when it fires; the idle then
        // handles the resulting broadcast.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

        // Closed while it waits again: the alarm and its receiver both go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // Another 5000 ms without the device gives a second wait.
        assertEquals(2, mWaiting);
        controller.close();
        // Checked right after close() with no idle, so the alarm and receiver are removed during
        // close() itself.
        assertTrue(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getIntentFilter().hasAction("com.app.gorillafleetintelligence.eldlib.channel.ble.ACTION_WAKE_UP")));
    }
}
