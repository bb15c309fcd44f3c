/*
 * Singleton that keeps the driver's duty state, the signed-in user id and a set of session flags
 * in memory, and keeps the state history in the ORMLite database as daily logs with entries.
 * setCurrentState adds an entry only when the state differs from the last one, then reports the
 * driving condition to MalfunctionsAnalyzer. Log lookups are filtered by the current user id, and
 * "today" is the date in the time zone stored in the preferences, so setCurrentUserId and that
 * zone decide which log each entry goes to. Many other settings are read straight through to
 * PreferencesHelper, and the alert tracker remembers which alerts and violations were already
 * logged.
 */
package com.syrabex.gorillatracks.services.rules;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DailyLogValue;
import com.syrabex.gorillatrack.model.database.DailyLogValueType;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.Trailer;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.network.AlertSeverity;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatracks.GorillaApplication;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.ibeacon.DriverCabinBeaconState;
import com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionConditionEventType;
import com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionsAnalyzer;
import com.syrabex.gorillatracks.services.enums.VehicleState;
import com.syrabex.gorillatracks.services.rules.logic.RulesCalculator;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The driver's current duty state and today's log. A state change is a new entry in today's
 * daily log, followed by the ACTION_NEW_STATUS broadcast.
 */
public class RulesHolder {

    public static final String ACTION_NEW_STATUS = "com.app.gorillafleetintelligence.services.rules.RulesHolder.ACTION_NEW_STATUS";

    private static final String TAG = "RulesHolder";
    /** The note that marks an entry as a 30-minute break. */
    private static final String BREAK_NOTE = "30-min break";

    /** The cabin beacon's state as IBeaconMonitoringWorker last saw it. */
    public static DriverCabinBeaconState sDriverCabinBeaconState = DriverCabinBeaconState.IN_BLE_SCAN_MODE;

    private static RulesHolder sInstance;

    /**
     * The cached state; null means the next getCurrentState reads it again from the current user's
     * newest log, and setCurrentUserId forces that on a user change.
     */
    private DriverState mCurrentState;
    /**
     * Null when no user is set; log queries then match logs whose idDriver is null.
     */
    private Long mCurrentUserId;
    private boolean mYM;
    private boolean mPC;
    /**
     * Only setCurrentState reads this: OffDuty entries created while it is true get true as their
     * fourth constructor argument.
     */
    private boolean mOW;
    private boolean mADC;
    private boolean mNonDotTrip;
    private boolean mAGExemption;
    private boolean mPluggedIn;
    private boolean mOBD2OdometerSuggestionShown;
    private boolean mOBD2OffsetUpdated;

    /**
     * Keyed by violation type, so each type holds one severity, and a later put replaces the
     * earlier one.
     */
    private final Map<ViolationType, AlertSeverity> mDataDiagnosticEvents = new HashMap<>();
    private final Map<ViolationType, AlertSeverity> mMalfunctions = new HashMap<>();
    /**
     * What has already been logged; trackAlertsAndViolations uses it to log only new items, and
     * resetAlertsTracker trims it.
     */
    private final Map<ViolationType, AlertSeverity> mTrackedAlerts = new HashMap<>();
    private final EnumSet<ViolationType> mTrackedViolations = EnumSet.noneOf(ViolationType.class);

    public static synchronized RulesHolder getInstance() {
        if (sInstance == null) {
            sInstance = new RulesHolder();
        }
        return sInstance;
    }

    /**
     * The application instance, so the holder never keeps an activity alive.
     */
    private static Context getContext() {
        return GorillaApplication.getmInstance();
    }

    private PreferencesHelper getPreferences() {
        return new PreferencesHelper(getContext());
    }

    /** The stored state when none was set in this run; OffDuty for a driver with no log. */
    public synchronized DriverState getCurrentState() {
        if (mCurrentState == null) {
            try {
                // The "yyyy-MM-dd" texts sort the same way as the dates, so descending order puts
                // the newest log first.
                DailyLog log = whereDriver(getDailyLogDao().queryBuilder().orderBy("date", false)).queryForFirst();
                DailyLogEntry entry = getLastEntry(log);
                // With no log yet, or a log without entries, the driver starts OffDuty.
                mCurrentState = entry != null ? entry.getState() : DriverState.OffDuty;
            } catch (SQLException e) {
                ConnectionLog.e(TAG, "Can't read the last state: " + e.getMessage());
                // The state is cached only on success, so after a failed read the database is
                // tried again on the next call.
                return DriverState.OffDuty;
            }
        }
        return mCurrentState;
    }

    public void setCurrentState(DriverState state) {
        synchronized (this) {
            try {
                // Getting today's log first creates it on a new day, carrying the old state over
                // from minute 0 before the new entry is added.
                DailyLog today = getDailyLogForToday();
                DailyLogEntry last = getLastEntry(today);
                // Setting the same state again adds no entry, but the broadcast below still goes
                // out.
                if (last == null || last.getState() != state) {
                    // startTime is in minutes since midnight in the company's zone; for example,
                    // 14:35 is 875.
                    getEntryDao().create(new DailyLogEntry(today, state, getMinutes(getCalendar()),
                            mOW && state == DriverState.OffDuty, getPreferences().getLastOdometer()));
                }
            } catch (SQLException e) {
                // A failed write is only logged; the in-memory state still changes, so the state
                // held in memory and the stored log can differ until the next write.
                ConnectionLog.e(TAG, "Can't store the state " + state.getNetworkName() + ": " + e.getMessage());
            }
            mCurrentState = state;
        }
        // This runs outside the lock and after the state is set, so listeners that read
        // getCurrentState see the new value.
        MalfunctionsAnalyzer.getInstance(getContext())
                .onConditionEvent(MalfunctionConditionEventType.IS_IN_DRIVING_MODE, state == DriverState.Driving);
        getContext().sendBroadcast(new Intent(ACTION_NEW_STATUS).setPackage(getContext().getPackageName()));
    }

    /** The current driver's log of the given "yyyy-MM-dd" date, or null. */
    public DailyLog getDailyLog(String date) throws SQLException {
        // Matching is by equality on the date text, so callers must pass the same "yyyy-MM-dd"
        // form that getFormattedDate produces.
        return whereDriver(getDailyLogDao().queryBuilder()).and().eq("date", date).queryForFirst();
    }

    private Where<DailyLog, Long> whereDriver(QueryBuilder<DailyLog, Long> query) throws SQLException {
        // A null user id is matched with isNull, because SQL equality never matches NULL.
        return mCurrentUserId == null ? query.where().isNull("idDriver") : query.where().eq("idDriver", mCurrentUserId);
    }

    /** Today's log, created when missing with the current state carried over from midnight. */
    public synchronized DailyLog getDailyLogForToday() throws SQLException {
        // The date is taken in the company's time zone, so today's log changes at that zone's
        // midnight, not the device's.
        String date = DateFormatter.getFormattedDate(getCalendar());
        DailyLog log = getDailyLog(date);
        if (log == null) {
            // Read before the new log exists, so the state comes from the cache or the previous
            // newest log and not from the empty new one.
            DriverState state = getCurrentState();
            log = new DailyLog(mCurrentUserId, date);
            getDailyLogDao().create(log);
            // The opening entry starts at minute 0 with the carried-over state and the last stored
            // odometer.
            getEntryDao().create(new DailyLogEntry(log, state, 0, false, getPreferences().getLastOdometer()));
            // Reloads the row so the returned object matches what was stored.
            getDailyLogDao().refresh(log);
        }
        return log;
    }

    /**
     * Returns null when today's log doesn't exist yet; unlike getDailyLogForToday, this never
     * creates one.
     */
    private DailyLogEntry getTodayLastEntry() throws SQLException {
        return getLastEntry(getDailyLog(DateFormatter.getFormattedDate(getCalendar())));
    }

    private static DailyLogEntry getLastEntry(DailyLog log) throws SQLException {
        if (log == null) {
            return null;
        }
        // Newest startTime comes first, and entries that start in the same minute are ordered by
        // id; for example, two entries at 600 with ids 7 and 8 give 8.
        return getEntryDao().queryBuilder().orderBy("startTime", false).orderBy("id", false)
                .where().eq("idDailyLog", log.getId()).queryForFirst();
    }

    private static Dao<DailyLog, Long> getDailyLogDao() throws SQLException {
        return DatabaseProvider.getInstance().getDailyLogDao();
    }

    private static Dao<DailyLogEntry, Long> getEntryDao() throws SQLException {
        return DatabaseProvider.getInstance().getDao(DailyLogEntry.class);
    }

    /** Sets the location and note of the current entry of today's log. */
    public static void setLocation(String location, String note) {
        try {
            DailyLogEntry entry = getInstance().getTodayLastEntry();
            if (entry != null) {
                entry.setLocation(location);
                entry.setNote(note);
                getEntryDao().update(entry);
            }
        } catch (SQLException e) {
            ConnectionLog.e(TAG, "Can't store the location: " + e.getMessage());
        }
    }

    public void updateNote(String note) {
        try {
            DailyLogEntry entry = getTodayLastEntry();
            if (entry != null) {
                entry.setNote(note);
                getEntryDao().update(entry);
            }
        } catch (SQLException e) {
            ConnectionLog.e(TAG, "Can't store the note: " + e.getMessage());
        }
    }

    /** Marks the current entry as recorded from the ELD's motion. */
    public static void markAsELD(Context context) {
        try {
            DailyLogEntry entry = getInstance().getTodayLastEntry();
            if (entry != null) {
                entry.setEld(true);
                getEntryDao().update(entry);
            }
        } catch (SQLException e) {
            ConnectionLog.e(TAG, "Can't mark the entry: " + e.getMessage());
        }
    }

    public boolean isLastEntryEldAndDriving(Context context) {
        try {
            DailyLogEntry entry = getTodayLastEntry();
            // Reads the flag that markAsELD sets; a database error counts as false.
            return entry != null && entry.getState() == DriverState.Driving && entry.isEld();
        } catch (SQLException e) {
            return false;
        }
    }

    /** A break runs while the current entry is a non-driving one noted as the 30-minute break. */
    public boolean isRestBreakInProgress() {
        try {
            DailyLogEntry entry = getTodayLastEntry();
            // The note must equal BREAK_NOTE exactly, and a Driving entry ends the break even if
            // it carries that note.
            return entry != null && entry.getState() != DriverState.Driving && BREAK_NOTE.equals(entry.getNote());
        } catch (SQLException e) {
            return false;
        }
    }

    /** Canada asks for the old cycle's reset rest before another cycle starts. */
    public boolean isRestSufficentToSwitchCycle(CycleRule oldRule, CycleRule newRule) {
        // The same rule means no switch, so no rest is needed.
        if (oldRule == newRule) {
            return true;
        }
        try {
            // Otherwise RulesCalculator checks the old rule against the current time; a database
            // error refuses the switch.
            return RulesCalculator.isRestSufficient(getCalendar(), oldRule);
        } catch (SQLException e) {
            return false;
        }
    }

    public DailyLogValue getLastDailyLogValueWithEngineOnOffStatus() throws SQLException {
        // Returns the value with the highest id among those of type ENGINE_ON, or null when there
        // is none.
        return DatabaseProvider.getInstance().getDailyLogValueDao().queryBuilder().orderBy("id", false)
                .where().eq("type", DailyLogValueType.ENGINE_ON).queryForFirst();
    }

    /** Writes the trailers in use on the current vehicle into today's log. */
    public void updateTrailerNameAndIds() {
        User user = getCurrentUser();
        // A user without a vehicle or a trailer list leaves today's log unchanged; an empty list
        // still writes an empty text.
        if (user == null || user.getVehicle() == null || user.getVehicle().getTrailersInUse() == null) {
            return;
        }
        List<String> names = new ArrayList<>();
        for (Trailer trailer : user.getVehicle().getTrailersInUse()) {
            names.add(trailer.getName());
        }
        try {
            DailyLog log = getDailyLogForToday();
            // The names are joined by commas, for example "T1,T2".
            log.setTrailers(TextUtils.join(",", names));
            getDailyLogDao().update(log);
        } catch (SQLException e) {
            ConnectionLog.e(TAG, "Can't store the trailers: " + e.getMessage());
        }
    }

    /**
     * Keeps an ELD odometer reading as the last odometer; -1 means the bus has given none yet.
     * Engine hours stay with EldService's last reading: the stored last engine hours is the time
     * OBD2 counting started (SetupRulesFragment).
     */
    public void updateDistanceAndEngineHours(double odometer, double engineHours) {
        // Any negative reading leaves the last odometer as it was; engineHours is not stored here.
        if (odometer >= 0) {
            getPreferences().setLastOdometer(odometer);
        }
    }

    public boolean checkEldUsedToday(Context context) {
        // Today's date in the company's zone is compared with the stored text, so the result is
        // false on a new day and when nothing is stored.
        return DateFormatter.getFormattedDate(getCalendar()).equals(new PreferencesHelper(context).getLastDayEldConnected());
    }

    /** Stores today as the day the ELD was used and returns it. */
    public String setDayEldConnected() {
        String date = DateFormatter.getFormattedDate(getCalendar());
        getPreferences().setLastDayEldConnected(date);
        return date;
    }

    public void setLastDayEldConnected(String date) {
        getPreferences().setLastDayEldConnected(date);
    }

    public void setLastDay(String date) {
        getPreferences().setLastDay(date);
    }

    /** Now, in the company's time zone that the sign-in sync stored; the device's zone before that. */
    public Calendar getCalendar() {
        String timeZone = getPreferences().getCurrentUserTimeZone();
        // An empty or missing zone falls back to the device's zone; TimeZone.getTimeZone turns an
        // unknown zone id into GMT.
        return TextUtils.isEmpty(timeZone) ? Calendar.getInstance() : Calendar.getInstance(TimeZone.getTimeZone(timeZone));
    }

    /** Minutes since the calendar day's midnight. */
    public static int getMinutes(Calendar calendar) {
        // For example, 09:05 gives 545; seconds are dropped, so the result runs from 0 to 1439.
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    /** "Locality, AdminArea", or whichever part exists; "" without either. */
    public static String getLocationFromAddress(Address address) {
        if (address == null) {
            return "";
        }
        if (address.getLocality() != null && address.getAdminArea() != null) {
            return address.getLocality() + ", " + address.getAdminArea();
        }
        return address.getLocality() != null ? address.getLocality()
                : address.getAdminArea() != null ? address.getAdminArea() : "";
    }

    public static boolean isBluetoothCompatibleAndroidDevice() {
        // True when the device reports Bluetooth Low Energy support.
        return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** Leaving yard moves drops the pending yard-moves reset. */
    public static void clearIndicationIfYM(Context context) {
        // This acts only while getYM is still true, so it must run before the flag is cleared.
        if (getInstance().getYM()) {
            new PreferencesHelper(context).setShouldResetYardMoves(false);
        }
    }

    public Long getCurrentUserId() {
        return mCurrentUserId;
    }

    public synchronized void setCurrentUserId(Long userId) {
        // A null id or a different one drops the cached state, so getCurrentState reloads it from
        // that driver's newest log; setting the same id keeps the cache.
        if (userId == null || !userId.equals(mCurrentUserId)) {
            mCurrentState = null;
        }
        mCurrentUserId = userId;
    }

    /**
     * Loads the user row by id on each call; the result is null without a user or on a database
     * error.
     */
    public User getCurrentUser() {
        if (mCurrentUserId == null) {
            return null;
        }
        try {
            return DatabaseProvider.getInstance().getUserDao().queryForId(mCurrentUserId);
        } catch (SQLException e) {
            return null;
        }
    }

    public long getCurrentVehicleId() {
        return getPreferences().getVehicleId();
    }

    public CycleRule getCycleType() {
        return getPreferences().getLastCycleType();
    }

    public EnumSet<ExceptionTypes> getExceptionTypes() {
        return getPreferences().getLastExceptions();
    }

    public void removeException(ExceptionTypes type) {
        // Reads the stored set, removes the type and stores the set back; removing a type that
        // isn't there stores the set unchanged.
        EnumSet<ExceptionTypes> exceptions = getExceptionTypes();
        exceptions.remove(type);
        getPreferences().setLastExceptions(exceptions);
    }

    public void setCycleChanged(boolean changed) {
        getPreferences().setCycleChanged(changed);
    }

    /** The ordinals of the company's paid features; empty when none is stored. */
    public List<Integer> getSubscriptions() {
        List<Integer> subscriptions = getPreferences().getSubscriptions();
        return subscriptions != null ? subscriptions : new ArrayList<>();
    }

    public VehicleState getVehicleState() {
        return getPreferences().getLastVehicleState();
    }

    public String getSerialKey() {
        return getPreferences().getSerialNumber();
    }

    public boolean getYM() {
        return mYM;
    }

    public void setYM(boolean ym) {
        mYM = ym;
    }

    public boolean getPC() {
        return mPC;
    }

    public void setPC(boolean pc) {
        mPC = pc;
        // The condition is reported on every call, even when the value doesn't change.
        MalfunctionsAnalyzer.getInstance(getContext())
                .onConditionEvent(MalfunctionConditionEventType.IS_IN_PERSONAL_CONVEYANCE, pc);
    }

    /** Off-duty time from now on is oil-field waiting time. */
    public void setOW(boolean ow) {
        mOW = ow;
    }

    public boolean getADC() {
        return mADC;
    }

    public void setADC(boolean adc) {
        mADC = adc;
    }

    public void setIsNonDotTrip(boolean nonDotTrip) {
        mNonDotTrip = nonDotTrip;
    }

    public void setAGExemption(boolean agExemption) {
        mAGExemption = agExemption;
    }

    public boolean isPluggedIn() {
        return mPluggedIn;
    }

    public void setIsPluggedIn(boolean pluggedIn) {
        mPluggedIn = pluggedIn;
    }

    public void setOBD2OdometerSuggestionShown(boolean shown) {
        mOBD2OdometerSuggestionShown = shown;
    }

    public void setOBD2OffsetUpdated(boolean updated) {
        mOBD2OffsetUpdated = updated;
    }

    public Map<ViolationType, AlertSeverity> getDataDiagnosticEvents() {
        // Returns the live map, not a copy, so a caller's changes change the holder's state.
        return mDataDiagnosticEvents;
    }

    public void addDataDiagnosticEvent(ViolationType type, AlertSeverity severity) {
        mDataDiagnosticEvents.put(type, severity);
    }

    public void removeDataDiagnosticEvent(ViolationType type) {
        mDataDiagnosticEvents.remove(type);
    }

    public Map<ViolationType, AlertSeverity> getAlertsForMalfunctions() {
        // Returns the live map, which clearMalfuctionAndDataDiagnosticEvents empties together with
        // the data diagnostic events.
        return mMalfunctions;
    }

    public void clearMalfuctionAndDataDiagnosticEvents() {
        mMalfunctions.clear();
        mDataDiagnosticEvents.clear();
    }

    /** Forgets the alerts and violations that are over, so that they are reported again if they come back. */
    public synchronized void resetAlertsTracker(Map<ViolationType, AlertSeverity> alerts, EnumSet<ViolationType> violations) {
        // Keeps only the keys present in the current alerts; for example, tracked {A, B} against
        // current {B, C} leaves {B}, and C waits for trackAlertsAndViolations to log it.
        mTrackedAlerts.keySet().retainAll(alerts.keySet());
        mTrackedViolations.retainAll(violations);
    }

    /** Logs each alert and violation once, when it first appears. */
    public synchronized void trackAlertsAndViolations(Map<ViolationType, AlertSeverity> alerts, EnumSet<ViolationType> violations) {
        for (Map.Entry<ViolationType, AlertSeverity> alert : alerts.entrySet()) {
            // put returns null only for a type not tracked before, so a new severity for a tracked
            // type is stored without another log line.
            if (mTrackedAlerts.put(alert.getKey(), alert.getValue()) == null) {
                ConnectionLog.i(TAG, "Alert " + alert.getKey() + " " + alert.getValue());
            }
        }
        for (ViolationType violation : violations) {
            // EnumSet.add returns false for a violation already tracked, so each one is logged
            // once until resetAlertsTracker drops it.
            if (mTrackedViolations.add(violation)) {
                ConnectionLog.i(TAG, "Violation " + violation);
            }
        }
    }

    public synchronized void removeGeneralAlert(ViolationType type) {
        // Dropping the type lets trackAlertsAndViolations log it again the next time it appears.
        mTrackedAlerts.remove(type);
    }
}
