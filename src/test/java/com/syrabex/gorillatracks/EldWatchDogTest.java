/*
 * Checks that the ELD watchdog, started while the ELD is enabled, starts EldService again after a
 * full minute on the main looper and not sooner. The enabled flag and the watchdog are static, so
 * both are reset before and after each test.
 */
package com.syrabex.gorillatracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.syrabex.gorillatracks.services.eld.EldService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EldWatchDogTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** A dashboard of an earlier test in this run (an ELD driver's) may have left the watchdog running. */
    @Before
    @After
    public void tearDown() {
        EldWatchDog.stop(mApp);
        EldService.sIsEldEnabled = false;
    }

    @Test
    public void stoppedLinkOfAnEnabledEldIsStartedAgain() {
        EldService.sIsEldEnabled = true;
        EldWatchDog.start(mApp);
        // At 59 seconds nothing has been started, which shows the restart waits the whole minute;
        // the one further second then starts it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(shadowOf(mApp).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(EldService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
    }
}
