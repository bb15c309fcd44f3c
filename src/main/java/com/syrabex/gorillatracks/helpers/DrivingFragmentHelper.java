/*
 * Static helpers the driving dashboard calls to turn a RulesFullResult into text and bar weights.
 * They also schedule one driving alert and one break alert on the main thread, and read and write
 * daily logs through RulesHolder and the ORMLite DAOs. The view updates treat a null result as
 * unknown and show "--:--". Each alert setter first cancels its pending runnable, so only the
 * latest result schedules an alert. The malfunction helpers keep the data transfer alert in
 * RulesHolder's malfunction map and log only its changes.
 */
package com.syrabex.gorillatracks.helpers;

import android.app.Activity;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.gorillasafety.R;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.eld.EldMalfunctionCode;
import com.syrabex.gorillatrack.model.network.AlertSeverity;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.DriverStateModifier;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLog;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.DialogHelper;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The dashboard's drawing of an hours-of-service result and its writes to today's daily log.
 * Times are minutes.
 */
public class DrivingFragmentHelper {

    /**
     * A private preferences file that holds only the dashboard's selected tab, under KEY_TAB.
     */
    private static final String PREFS = "com.syrabex.gorillatracks.helpers.DrivingFragmentHelper";
    private static final String KEY_TAB = "tab";
    /**
     * Replaces the typed note on an entry whenever the switch came from the break button.
     */
    private static final String BREAK_NOTE = "30-min break";
    /** Seven days without a delivered log is a data transfer malfunction. */
    private static final int DATA_TRANSFER_DAYS = 7;

    /**
     * Uses the main looper so a fired alert can show a dialog. The two fields keep each pending
     * runnable so the next call can remove it.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static Runnable sDrivingAlert;
    private static Runnable sBreakAlert;

    /** The current driver's logs of earlier days that are not signed. */
    public static List<DailyLog> getPendingDailyLogs(QueryBuilder<DailyLog, Long> builder) throws SQLException {
        // A null current user matches logs with no driver id, not every driver's logs.
        Long driverId = RulesHolder.getInstance().getCurrentUserId();
        String today = DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar());
        // Compares the stored date text with today's formatted date, so results follow that text's
        // order. Signed logs and today's own log are excluded.
        return (driverId == null ? builder.where().isNull("idDriver") : builder.where().eq("idDriver", driverId))
                .and().lt("date", today).and().eq("signed", false).query();
    }

    /** True while today's log is not signed; a signed log takes no more entries. */
    public static boolean isLogForTodayNotSigned() {
        try {
            // No log for today yet counts as not signed, and so does a database error.
            DailyLog today = RulesHolder.getInstance().getDailyLog(DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar()));
            return today == null || !today.isSigned();
        } catch (SQLException e) {
            return true;
        }
    }

    public static void setTabState(Context context, int tab) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_TAB, tab).apply();
    }

    public static int getTabState(Context context, int defaultTab) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_TAB, defaultTab);
    }

    /** The big and collapsed panels: what is left of the limit that binds in the state. */
    public static void updateUpperAndCollapsed(Activity activity, View root, DriverState state, RulesFullResult result) {
        TextView main = root.findViewById(R.id.txt_left_main);
        TextView label = root.findViewById(R.id.txt_left);
        TextView collapsed = root.findViewById(R.id.txt_left_collapsed);
        // The defaults are left -1, which prints "--:--", done 0 and the drive title; they are
        // used when the result or state is null.
        int done = 0;
        int left = -1;
        int title = R.string.left_drive;
        if (result != null && state != null) {
            switch (state) {
                case Driving:
                    done = result.getDriveLength();
                    left = result.getDriveLeftMain();
                    break;
                case OnDuty:
                    title = R.string.left_shift;
                    done = result.getOnDutyLength();
                    left = result.getOnDutyLeftMain();
                    break;
                case SleepingBerth:
                    title = R.string.left_sleeper;
                    left = result.getSbLeftMain();
                    // Sleeper and off duty derive time done as the reset length minus what is
                    // left: a 600-minute reset with 420 left gives 180 done.
                    done = result.getSbToResetLength() - left;
                    break;
                // Any other state, off duty included, uses the off-duty figures.
                default:
                    title = R.string.left_off_duty;
                    left = result.getOffDutyLeftmain();
                    done = result.getOffDutyToResetLength() - left;
                    break;
            }
        }
        main.setText(format(left));
        collapsed.setText(format(left));
        label.setText(title);
        setProgress(root.findViewById(R.id.progress_collapsed_done), root.findViewById(R.id.progress_collapsed_rest), done, left);
    }

    /** Tab 0 the time until the break is due, 1 the cycle, 2 the on-duty window. */
    public static void updateTab(Activity activity, int tab, DriverState state, RulesFullResult result, View progressDone,
                                 View progressRest, TextView tabLeft, TextView tabHint, View root) {
        int done = 0;
        int left = -1;
        // Any tab number other than 0 or 1 is treated as the on-duty window.
        int hint = tab == 0 ? R.string.tab_hint_break : tab == 1 ? R.string.tab_hint_cycle : R.string.tab_hint_on_duty;
        if (result != null) {
            if (tab == 0) {
                done = result.getUnrestLength();
                left = result.getUnrestMainLeft();
            } else if (tab == 1) {
                done = result.getFullCycleLength();
                left = result.getCycleLeftForToday();
            } else {
                done = result.getOnDutyLength();
                left = result.getOnDutyLeftMain();
            }
        }
        tabLeft.setText(format(left));
        tabHint.setText(hint);
        setProgress(progressDone, progressRest, done, left);
    }

    private static void setProgress(View done, View rest, int doneMinutes, int leftMinutes) {
        setWeight(done, Math.max(0, doneMinutes));
        // Weights split the bar in proportion: 120 done and 480 left fill a fifth. When neither
        // value is positive, rest gets weight 1 so the bar shows as empty rather than weightless;
        // any positive done with left -1 gives a full bar.
        setWeight(rest, leftMinutes > 0 || doneMinutes > 0 ? Math.max(0, leftMinutes) : 1);
    }

    private static void setWeight(View view, float weight) {
        // Only LinearLayout children have a weight; other views are left unchanged.
        if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) view.getLayoutParams()).weight = weight;
            view.requestLayout();
        }
    }

    /** Minutes as "hh:mm"; "--:--" below zero. */
    public static String format(int minutes) {
        // Hours are not wrapped at a day: 125 gives "02:05" and 1500 gives "25:00". Locale.US
        // keeps the digits ASCII.
        return minutes < 0 ? "--:--" : String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /** While driving, an alert when the driving time runs out; any other state cancels it. */
    public static void setOrResetDrivingExpirationAlert(DriverState state, Activity activity, RulesFullResult result) {
        // Because removal comes first, any call, even with another state, cancels the earlier
        // alert.
        sHandler.removeCallbacks(sDrivingAlert);
        sDrivingAlert = null;
        if (state == DriverState.Driving && result != null && result.getDriveLeftMain() > 0) {
            sDrivingAlert = alert(activity, ViolationType.DRIVING_ALARM, R.string.alert_driving_expired);
            // Converts minutes to milliseconds as a long: 90 minutes fires after 5,400,000 ms.
            sHandler.postDelayed(sDrivingAlert, result.getDriveLeftMain() * 60_000L);
        }
    }

    /** Off the road no break is due; otherwise an alert when it is due. */
    public static void setOrResetBreakExpirationAlert(DriverState state, Activity activity, int tab, RulesFullResult result) {
        sHandler.removeCallbacks(sBreakAlert);
        sBreakAlert = null;
        // Sleeper, off duty, and a result with no break time left schedule nothing.
        if ((state == DriverState.Driving || state == DriverState.OnDuty) && result != null && result.getUnrestMainLeft() > 0) {
            sBreakAlert = alert(activity, ViolationType.BREAK_ALARM, R.string.alert_break_due);
            sHandler.postDelayed(sBreakAlert, result.getUnrestMainLeft() * 60_000L);
        }
    }

    private static Runnable alert(final Activity activity, final ViolationType type, final int message) {
        return () -> {
            // A finished activity gets no dialog. The runnable keeps the activity referenced until
            // it runs or is removed.
            if (activity.isFinishing()) {
                return;
            }
            // Recorded as an orange alert of the given type, with no violations.
            RulesHolder.getInstance().trackAlertsAndViolations(Collections.singletonMap(type, AlertSeverity.ORANGE),
                    EnumSet.noneOf(ViolationType.class));
            DialogHelper.showAlert(activity, activity.getString(R.string.warning), activity.getString(message));
            alertUserWithSound(activity);
        };
    }

    public static void alertUserWithSound(Activity activity) {
        Ringtone ringtone = RingtoneManager.getRingtone(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // getRingtone returns null when no sound is available, and the alert then stays silent.
        if (ringtone != null) {
            ringtone.play();
        }
    }

    /** Today's log, created with the current state when the day has none yet. */
    public static DailyLog getCurrentDailyLog() throws SQLException {
        return RulesHolder.getInstance().getDailyLogForToday();
    }

    public static void addNoteToCurrentDrivingState(String location, String note, DailyLog log, boolean isBreak) throws SQLException {
        // The log must already have an entry, since getLastEntry returns null for a log with none.
        DailyLogEntry entry = getLastEntry(log);
        entry.setLocation(location);
        entry.setNote(isBreak ? BREAK_NOTE : note);
        getEntryDao().update(entry);
    }

    /**
     * Records the switch to state: the last entry when it already has that state (one the ELD
     * recorded moments ago), else a new entry from now, carrying the location and note.
     */
    public static void updateCurrentDailyLogEntryOrCreateNew(String location, String note, HashMap<DriverStateModifier, Boolean> modifiers,
                                                             DailyLog log, Activity activity, DriverState state, boolean isBreak) throws SQLException {
        DailyLogEntry entry = getLastEntry(log);
        // Reuses the last entry only when its state matches, so choosing the same state twice
        // edits that entry rather than adding another.
        if (entry == null || entry.getState() != state) {
            // The new entry starts at the current minute of the day with the last odometer. The
            // oil-field flag is true only for OffDuty with that modifier set to TRUE, and
            // modifiers is read only in the OffDuty case, so null is accepted for other states.
            entry = new DailyLogEntry(log, state, RulesHolder.getMinutes(RulesHolder.getInstance().getCalendar()),
                    state == DriverState.OffDuty && Boolean.TRUE.equals(modifiers.get(DriverStateModifier.OIL_FIELD_EXEMPTION)),
                    new PreferencesHelper(activity).getLastOdometer());
            // create stores the row first; the update below then writes the location and note, for
            // new and reused entries alike.
            getEntryDao().create(entry);
        }
        entry.setLocation(location);
        entry.setNote(isBreak ? BREAK_NOTE : note);
        getEntryDao().update(entry);
    }

    private static DailyLogEntry getLastEntry(DailyLog log) throws SQLException {
        // Latest start time first, with entries starting at the same minute ordered by highest id.
        // queryForFirst gives null for a log with no entries.
        return getEntryDao().queryBuilder().orderBy("startTime", false).orderBy("id", false)
                .where().eq("idDailyLog", log.getId()).queryForFirst();
    }

    private static Dao<DailyLogEntry, Long> getEntryDao() throws SQLException {
        return DatabaseProvider.getInstance().getDao(DailyLogEntry.class);
    }

    public static void logMalfunctionEvent(EldMalfunctionCode code, boolean isSet, Activity activity) {
        // Only writes to MalfunctionLog; nothing is stored.
        MalfunctionLog.d(code.getDataDiagnosticViolationType(), code.name(), isSet ? "set" : "cleared");
    }

    /** A last delivery seven or more days before today ("yyyy-MM-dd") is a data transfer malfunction. */
    public static void checkDataTransferMalfunction(Activity activity, String date) {
        Calendar limit = RulesHolder.getInstance().getCalendar();
        // Seven days before today: a last delivery on that day or earlier sets the malfunction.
        limit.add(Calendar.DAY_OF_MONTH, -DATA_TRANSFER_DAYS);
        // put returns null only when the alert was not already in the map, so the log line is
        // written once per setting; a null date does nothing.
        if (date != null && date.compareTo(DateFormatter.getFormattedDate(limit)) <= 0
                && RulesHolder.getInstance().getAlertsForMalfunctions()
                .put(ViolationType.DATA_TRANSFER_COMPLIANCE_MALFUNCTION, AlertSeverity.ORANGE) == null) {
            MalfunctionLog.d(ViolationType.DATA_TRANSFER_COMPLIANCE_MALFUNCTION, "DataTransfer", "set, last delivery " + date);
        }
    }

    public static void clearDataTransferMalfuncitonIfExists(Activity activity) {
        // remove returns the old value, so only an alert that was present is logged as cleared.
        if (RulesHolder.getInstance().getAlertsForMalfunctions().remove(ViolationType.DATA_TRANSFER_COMPLIANCE_MALFUNCTION) != null) {
            MalfunctionLog.d(ViolationType.DATA_TRANSFER_COMPLIANCE_MALFUNCTION, "DataTransfer", "cleared");
        }
    }
}
