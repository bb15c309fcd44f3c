/*
 * Checks the malfunction analyzer's positioning rule: with a driver driving and no ELD location,
 * no malfunction stands at 30 minutes but one does after 61, along with an alert and a broadcast
 * marked as a malfunction rather than a diagnostic. It then mails the positioning log and requires
 * the log to leave as a content URI from the app's FileProvider whose text names the malfunction.
 * Because FileProvider keeps its folder cache in a static map across Robolectric tests, the map is
 * cleared before mailing and after each test.
 */
package com.syrabex.gorillatracks.services.eld.malfunctions;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;

import androidx.core.content.FileProvider;

import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLog;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLogType;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MalfunctionsAnalyzerTest {

    /** FileProvider keeps each authority's folders for the process, and Robolectric gives each test new ones. */
    @After
    public void forgetFileProviderFolders() throws ReflectiveOperationException {
        // Reads the private static cache through reflection and clears it, so the next lookup
        // rebuilds the folders for the current test's files.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void positioningMalfunctionIsRaisedAfterAnHourOfDrivingWithoutLocation() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        RulesHolder holder = RulesHolder.getInstance();
        // A user and the Driving state are set first, since the rule is checked against the
        // current driver.
        holder.setCurrentUserId(7L);
        holder.setCurrentState(DriverState.Driving);
        // Reports the ELD location condition as failing, which starts the time the rule counts.
        MalfunctionsAnalyzer.getInstance(application)
                .onConditionEvent(MalfunctionConditionEventType.ELD_LOCATION, false);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertFalse(holder.getAlertsForMalfunctions().containsKey(ViolationType.POSITIONING_COMPLIANCE_MALFUNCTION));

        // 31 more minutes make 61 in all, past the hour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        assertTrue(holder.getAlertsForMalfunctions().containsKey(ViolationType.POSITIONING_COMPLIANCE_MALFUNCTION));
        List<Intent> broadcasts = shadowOf(application).getBroadcastIntents();
        // Only a broadcast whose diagnostic flag is explicitly false counts; the default of true
        // keeps one without the flag from matching.
        assertTrue(broadcasts.stream().anyMatch(i -> MalfunctionsAnalyzer.ACTION_DATA_DIAGNOSTIC_EVENT.equals(i.getAction())
                && !i.getBooleanExtra(MalfunctionsAnalyzer.EXTRA_IS_DIAGNOSTIC_EVENT, true)));

        // The positioning log is mailed through the app's FileProvider: Android refuses a file://
        // address leaving the app from Android 7 on (an app targeting 24 or later).
        StrictMode.enableDeathOnFileUriExposure();
        // Cleared again here so the provider resolves this test's folders, not those kept from an
        // earlier one.
        forgetFileProviderFolders();
        Activity screen = Robolectric.setupActivity(Activity.class);
        MalfunctionLog.mailLog(screen, MalfunctionLogType.POSITIONING_COMPLIANCE_MALFUNCTION);
        // Turned back off right after the call so later code in the process is unaffected.
        StrictMode.disableDeathOnFileUriExposure();
        // The started activity is a chooser; the mail intent sits inside it as EXTRA_INTENT and
        // the log as its EXTRA_STREAM.
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", log.getScheme());
        // The log is read back through the content resolver, which also proves the provider serves
        // the URI.
        try (InputStream in = application.getContentResolver().openInputStream(log)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Malfunction set : POSITIONING_COMPLIANCE_MALFUNCTION"));
        }
    }
}
