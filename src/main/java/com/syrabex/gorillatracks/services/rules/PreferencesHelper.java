/*
 * Keeps the app's driver, vehicle, device and feature-flag state in one private SharedPreferences
 * file, exposed as typed getter and setter pairs. Most public methods read or write a single key
 * constant and go through the private static put and get overloads, which pick the matching typed
 * SharedPreferences call; every write is applied through a fresh editor with apply(), so the
 * in-memory value changes at once and the disk write happens in the background. Enums are stored
 * by name and parsed back with valueOf and a fallback, lists are stored as comma-joined strings,
 * the postponed document ids as a string set under a static lock, and jurisdictions as Gson JSON.
 * A few methods chain writes: setupTimeZoneFromUser sets two time zone keys, saveDriverCabinUUID
 * derives the beacon flag, and getAvailableCycleRules can reset every rule, vehicle type and
 * exception list when none is stored.
 */
package com.syrabex.gorillatracks.services.rules;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.MapMode;
import com.syrabex.gorillatrack.model.network.JurisdictionItem;
import com.syrabex.gorillatrack.model.network.User;
import com.syrabex.gorillatracks.services.enums.VehicleState;
import com.syrabex.hodinv.eldlib.channel.EldChannelType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PreferencesHelper {
    /**
     * Class-wide monitor for the read-copy-write of the postponed document id set; being static,
     * it serializes callers across every PreferencesHelper instance, not just one.
     */
    private static final Object SYNC_LOCK = new Object();
    /**
     * Name of the single preferences file holding every key below, so clearPrefs wipes all of them
     * together.
     */
    private static final String PREF_TERMS = "com.app.gorillafleetintelligence.PREF_TERMS";
    /**
     * Each key string is the stored identity of its value: changing a string leaves earlier data
     * under the old key unreadable, and each key must keep one value type, since SharedPreferences
     * typed getters throw ClassCastException when the stored type differs.
     */
    private static final String KEY_TERMS = "com.app.gorillafleetintelligence.KEY_TERMS";
    private static final String KEY_SIGNATURE = "com.app.gorillafleetintelligence.KEY_SIGNATURE";
    private static final String KEY_TIMEZONE = "com.app.gorillafleetintelligence.KEY_TIMEZONE";
    private static final String KEY_CYCLE_TYPE = "com.app.gorillafleetintelligence.KEY_CYCLE_TYPE";
    private static final String KEY_CYCLE_CHANGED = "com.app.gorillafleetintelligence.KEY_CYCLE_CHANGED";
    private static final String KEY_VEHICLE_TYPE = "com.app.gorillafleetintelligence.KEY_VEHICLE_TYPE";
    private static final String KEY_PROTOCOL_TYPE = "com.app.gorillafleetintelligence.KEY_PROTOCOL_TYPE";
    private static final String KEY_FMCSA_LAST_SEND_DATE = "com.app.gorillafleetintelligence.KEY_FMCSA_LAST_SEND_DATE";

    private static final String KEY_ESN = "com.app.gorillafleetintelligence.KEY_ESN";
    private static final String KEY_LAST_ODOMETER = "com.app.gorillafleetintelligence.KEY_LAST_ODOMETER";
    private static final String KEY_LAST_ENGINE_HOURS = "com.app.gorillafleetintelligence.KEY_LAST_ENGINE_HOURS";
    private static final String KEY_ENGINE_SPEED = "com.app.gorillafleetintelligence.KEY_ENGINE_SPEED";
    private static final String KEY_ENGINE_ON = "com.app.gorillafleetintelligence.KEY_ENGINE_ON";
    private static final String KEY_EXCEPTIONS = "com.app.gorillafleetintelligence.KEY_EXCEPTIONS";
    private static final String KEY_LAST_DAY = "com.app.gorillafleetintelligence.KEY_LAST_DAY";
    private static final String KEY_ELD = "com.app.gorillafleetintelligence.KEY_ELD";
    private static final String KEY_PENDING_LOGS_AVAILABLE = "com.app.gorillafleetintelligence.KEY_PENDING_LOGS_AVAILABLE";
    private static final String KEY_LOGS_FAILED_DATE = "com.app.gorillafleetintelligence.KEY_LOGS_FAILED_DATE";
    private static final String KEY_ELD_STATUS = "com.app.gorillafleetintelligence.KEY_ELD_STATUS";
    private static final String KEY_LATEST_TIMEZONE = "com.app.gorillafleetintelligence.KEY_LATEST_TIMEZONE";
    private static final String KEY_CURRENT_TIMEZONE = "com.app.gorillafleetintelligence.KEY_CURRENT_TIMEZONE";
    private static final String KEY_ELD_ANNOTATION = "com.app.gorillafleetintelligence.KEY_ELD_ANNOTATION";
    private static final String KEY_CHANNEL_TYPE = "com.app.gorillafleetintelligence.KEY_CHANNEL_TYPE";
    private static final String KEY_IS_MOVING = "com.app.gorillafleetintelligence.KEY_IS_MOVING";
    private static final String KEY_IS_AOBRD = "com.app.gorillafleetintelligence.KEY_IS_AOBRD";
    private static final String KEY_IS_YARD_MOVES_ENABLED = "com.app.gorillafleetintelligence.KEY_IS_YARD_MOVES_ENABLED";
    private static final String KEY_IS_FLEX_USER = "com.app.gorillafleetintelligence.KEY_IS_FLEX_USER";
    private static final String KEY_DRIVER_ID = "com.app.gorillafleetintelligence.KEY_DRIVER_ID";
    private static final String KEY_VEHICLE_ID = "com.app.gorillafleetintelligence.KEY_VEHICLE_ID";
    private static final String KEY_CO_DRIVER_ID = "com.app.gorillafleetintelligence.KEY_CO_DRIVER_ID";
    private static final String KEY_EXISTING_TERMINAL_ADDRESS = "com.app.gorillafleetintelligence.KEY_EXISTING_TERMINAL_ADDRESS";
    private static final String KEY_EXISTING_TIMEZONE = "com.app.gorillafleetintelligence.KEY_EXISTING_TIMEZONE";
    private static final String KEY_TERMINAL_ADDRESS = "com.app.gorillafleetintelligence.KEY_TERMINAL_ADDRESS";
    private static final String KEY_ELD_LONGITUDE = "com.app.gorillafleetintelligence.KEY_ELD_LONGITUDE";
    private static final String KEY_ELD_LATITUDE = "com.app.gorillafleetintelligence.KEY_ELD_LATITUDE";
    private static final String KEY_SUBSCRIPTIONS = "com.app.gorillafleetintelligence.KEY_SUBSCRIPTIONS";
    private static final String KEY_DATA_TRANSFER_MALFN_SENT_DATE = "com.app.gorillafleetintelligence.KEY_DATA_TRANSFER_MALFN_SENT_DATE";
    private static final String KEY_ELD_EVENT_EDIT = "com.app.gorillafleetintelligence.KEY_ELD_EVENT_EDIT";
    private static final String KEY_NON_DOT_TRIP_ADMIN_ENABLED = "com.app.gorillafleetintelligence.KEY_NON_DOT_TRIP_ADMIN_ENABLED";
    private static final String KEY_UNIDENTIFIED_LOG_SYNC_PENDING = "com.app.gorillafleetintelligence.KEY_UNIDENTIFIED_LOG_SYNC_PENDING";
    private static final String KEY_ELD_DOCUMENTS_IDS_TO_DELETE = "com.app.gorillafleetintelligence.KEY_ELD_DOCUMENTS_IDS_TO_DELETE";
    private static final String LAST_ODOMETER_FROM_COORDINATES = "com.app.gorillafleetintelligence.LAST_ODOMETER_FROM_COORDINATES";
    private static final String KEY_TERMINAL_ZIP_CODE = "com.app.gorillafleetintelligence.KEY_TERMINAL_ZIP_CODE";
    private static final String KEY_COMPANY_ZIP_CODE = "com.app.gorillafleetintelligence.KEY_COMPANY_ZIP_CODE";
    private static final String KEY_SHOULD_RESET_YM = "com.app.gorillafleetintelligence.KEY_SHOULD_RESET_YM";
    private static final String KEY_COMPANY_TIMEZONE = "com.app.gorillafleetintelligence.KEY_COMPANY_TIMEZONE";
    private static final String KEY_PUSH_NOTIFICATION_ID = "com.app.gorillafleetintelligence.KEY_PUSH_NOTIFICATION_ID";
    private static final String KEY_DISTANCE_UNIT = "com.app.gorillafleetintelligence.KEY_DISTANCE_UNIT";
    private static final String KEY_SIMMA_HARDWARE_VERSION = "com.app.gorillafleetintelligence.KEY_SIMMA_HARDWARE_VERSION";
    private static final String KEY_SIMMA_SOFTWARE_VERSION = "com.app.gorillafleetintelligence.KEY_SIMMA_SOFTWARE_VERSION";
    private static final String KEY_ADVERSE_DRIVING_CONDITION = "com.app.gorillafleetintelligence.KEY_ADVERSE_DRIVING_CONDITION";
    private static final String KEY_IS_MANUAL_DRIVING_SWITCH_ENABLED = "com.app.gorillafleetintelligence.KEY_IS_MANUAL_DRIVING_SWITCH_ENABLED";
    private static final String KEY_LAST_CHECK_LOAD_TIME = "com.app.gorillafleetintelligence.KEY_LAST_CHECK_LOAD_TIME";
    private static final String KEY_CHECK_LOAD_ALERT = "com.app.gorillafleetintelligence.KEY_CHECK_LOAD_ALERT";
    private static final String KEY_SIMMA_VERSION_CHECK_NEEDED = "com.app.gorillafleetintelligence.KEY_SIMMA_VERSION_CHECK_NEEDED";
    private static final String KEY_IS_BEACON_REQUIRED = "com.app.gorillafleetintelligence.KEY_IS_BEACON_REQUIRED";
    private static final String KEY_DRIVER_CABIN_UUID = "com.app.gorillafleetintelligence.KEY_DRIVER_CABIN_UUID";

    private static final String KEY_NON_DOT_TRIP_ENABLED = "com.app.gorillafleetintelligence.KEY_NON_DOT_TRIP_ENABLED";
    private static final String KEY_LAST_VEHICLE_STATE = "com.app.gorillafleetintelligence.KEY_LAST_VEHICLE_STATE";
    private static final String KEY_IS_LAST_DOCUMENTS_SYNC_SCHEDULED = "com.app.gorillafleetintelligence.KEY_IS_LAST_DOCUMENTS_SYNC_SCHEDULED";
    private static final String KEY_NEW_PLAYSTORE_LINK = "com.app.gorillafleetintelligence.KEY_NEW_PLAYSTORE_LINK";
    private static final String KEY_AG_EXEMPTION = "com.app.gorillafleetintelligence.KEY_AG_EXEMPTION";
    private static final String KEY_IS_PERSONAL_CONVEYENCE_ENABLED = "com.app.gorillafleetintelligence.KEY_IS_PERSONAL_CONVEYENCE_ENABLED";

    private static final String KEY_SERIAL_NUMBER = "com.app.gorillafleetintelligence.KEY_SERIAL_NUMBER";
    private static final String KEY_IS_MAP_HIDDEN = "com.app.gorillafleetintelligence.KEY_IS_MAP_HIDDEN";
    private static final String KEY_MAP_MODE = "com.app.gorillafleetintelligence.KEY_MAP_MODE";
    private static final String KEY_IS_SIMMA_FIRMWARE_UPGRADE_NEEDED = "com.app.gorillafleetintelligence.KEY_IS_SIMMA_FIRMWARE_UPGRADE_NEEDED";

    private static final String KEY_LAST_RATED_VERSION = "com.app.gorillafleetintelligence.KEY_LAST_RATED_VERSION";
    private static final String KEY_LAST_RATED_TIME = "com.app.gorillafleetintelligence.KEY_LAST_RATED_TIME";
    private static final String KEY_IS_APP_RATING_DIMISSED = "com.app.gorillafleetintelligence.KEY_IS_APP_RATING_DIMISSED";
    private static final String KEY_PENDING_LOGIN_EVENT = "com.app.gorillafleetintelligence.KEY_PENDING_LOGIN_EVENT";
    private static final String KEY_IS_OW_ENABLED = "com.app.gorillafleetintelligence.KEY_IS_OW_ENABLED";
    private static final String KEY_HAS_UNIDENTIFIED_DIAGONOSTICS = "com.app.gorillafleetintelligence.KEY_HAS_UNIDENTIFIED_DIAGONOSTICS";
    private static final String KEY_PARTS_INVENTORY_ENABLED = "com.app.gorillafleetintelligence.KEY_PARTS_INVENTORY_ENABLED";
    private static final String KEY_SHOW_RATE_POP_UP = "com.app.gorillafleetintelligence.KEY_SHOW_RATE_POP_UP";
    private static final String KEY_SHOW_TRANSITION_POP_UP = "com.app.gorillafleetintelligence.KEY_SHOW_TRANSITION_POP_UP";
    private static final String KEY_TRANSITION_MESSAGE = "com.app.gorillafleetintelligence.KEY_TRANSITION_MESSAGE";
    private static final String KEY_AVAILABLE_CYCLE_RULES = "com.app.gorillafleetintelligence.KEY_AVAILABLE_CYCLE_RULES";
    private static final String KEY_AVAILABLE_EXCEPTIONS = "com.app.gorillafleetintelligence.KEY_AVAILABLE_EXCEPTIONS";
    private static final String KEY_AVAILABLE_VEHICLE_TYPES = "com.app.gorillafleetintelligence.KEY_AVAILABLE_VEHICLE_TYPES";
    private static final String KEY_DEFAULT_CYCLE_RULE = "com.app.gorillafleetintelligence.KEY_DEFAULT_CYCLE_RULE";
    private static final String KEY_DEFAULT_VEHICLE_TYPE = "com.app.gorillafleetintelligence.KEY_DEFAULT_VEHICLE_TYPE";
    private static final String KEY_OBD2_ODOMETER_OFFSET = "com.app.gorillafleetintelligence.KEY_OBD2_ODOMETER_OFFSET";
    private static final String KEY_IS_FLEET_OPS_ENABLED = "com.app.gorillafleetintelligence.KEY_IS_FLEET_OPS_ENABLED";
    private static final String KEY_IS_CONNECTION_LOG_SYNC_IN_PROGRESS = "com.app.gorillafleetintelligence.KEY_IS_CONNECTION_LOG_SYNC_IN_PROGRESS";
    private static final String KEY_STATES = "com.app.gorillafleetintelligence.KEY_STATES";

    private static final String KEY_DRIVE_SWITCH_SPEED = "com.app.gorillafleetintelligence.KEY_DRIVE_SWITCH_SPEED";

    /**
     * Every read and write goes through this context; only the boolean getter and the two rating
     * setters check it for null.
     */
    private Context mContext;

    /**
     * Keeps the context as given; preferences are fetched from it again on each call rather than
     * cached here.
     */
    public PreferencesHelper(Context context) {
        mContext = context;
    }

    public void setAccepted() {
        // Terms acceptance is a one-way flag here: there is no setter that stores false, only
        // clearPrefs removes it.
        put(mContext, KEY_TERMS, true);
    }

    public boolean isAccepted() {
        return get(mContext, KEY_TERMS, false);
    }

    public void setLastTimeZone(String timeZone) {
        // Logs the zone before storing it, so a null zone is logged as the text "null" and then
        // written as null.
        Log.d("TIMEZONE", "TIMEZONE: " + timeZone);
        put(mContext, KEY_TIMEZONE, timeZone);
    }

    public String getLastTimeZone() {
        return get(mContext, KEY_TIMEZONE, "");
    }

    public void setLastVehicleType(VehicleType type) {
        // The enum is saved by its toString name; a null type stores null, which
        // getLastVehicleType then treats like a missing value.
        put(mContext, KEY_VEHICLE_TYPE, type != null ? type.toString() : null);
    }

    public VehicleType getLastVehicleType() {
        // Reads the stored name and converts it with valueOf; a null name makes valueOf throw
        // NullPointerException and an unknown name IllegalArgumentException, and both are
        // swallowed so the method falls through to Property.
        String vName = get(mContext, KEY_VEHICLE_TYPE, (String) null);
        try {
            VehicleType vType = VehicleType.valueOf(vName);
            if (vType != null) {
                return vType;
            }
        } catch (IllegalArgumentException | NullPointerException e) {

        }
        // Fallback for a missing, null or unrecognized name, e.g. a stored "Bus" that matches no
        // VehicleType constant returns Property.
        return VehicleType.Property;
    }

    public InterfaceProtocol getActiveProtocol() {
        // Same parse-with-fallback pattern as the vehicle type: a missing or unknown name yields
        // InterfaceProtocol.NONE instead of an exception.
        String protocolType = get(mContext, KEY_PROTOCOL_TYPE, (String) null);
        try {
            InterfaceProtocol activeProtocol = InterfaceProtocol.valueOf(protocolType);
            if (activeProtocol != null) {
                return activeProtocol;
            }
        } catch (IllegalArgumentException | NullPointerException e) {

        }
        return InterfaceProtocol.NONE;
    }

    public void setActiveProtocol(InterfaceProtocol protocol) {
        // Stores the constant's toString name so getActiveProtocol can parse it back with valueOf.
        put(mContext, KEY_PROTOCOL_TYPE, protocol != null ? protocol.toString() : null);
    }

    public void setLastCycleType(CycleRule cycleType) {
        put(mContext, KEY_CYCLE_TYPE, cycleType != null ? cycleType.toString() : null);
    }

    public CycleRule getLastCycleType() {
        // Three-step fallback: the stored name, then the stored default cycle rule name, then
        // USA_60_7.
        String cName = get(mContext, KEY_CYCLE_TYPE, (String) null);
        try {
            CycleRule cycleType = CycleRule.valueOf(cName);
            if (cycleType != null) {
                return cycleType;
            }
        } catch (IllegalArgumentException | NullPointerException e) {

        }
        // When no default rule has been stored, getDefaultCycleRule returns an empty string, which
        // valueOf rejects with IllegalArgumentException, so the catch below logs it and returns
        // USA_60_7.
        try {
            return CycleRule.valueOf(getDefaultCycleRule());
        } catch (IllegalArgumentException e2) {
            Log.e("Error_GetLastCycleType", e2.getLocalizedMessage());
            return CycleRule.USA_60_7;
        }
    }

    public void setLastExceptions(EnumSet<ExceptionTypes> exceptionsList) {
        // Converts the enum set to a set of names because SharedPreferences can only store string
        // sets; the order is not kept.
        Set<String> new_set = new HashSet<>();
        for (ExceptionTypes type : exceptionsList) {
            new_set.add(type.toString());
        }
        put(mContext, KEY_EXCEPTIONS, new_set);
    }

    public EnumSet<ExceptionTypes> getLastExceptions() {
        // An empty set is the default, so with nothing stored the loop does not run and an empty
        // EnumSet is returned.
        Set<String> set = get(mContext, KEY_EXCEPTIONS, Collections.<String>emptySet());
        EnumSet<ExceptionTypes> list = EnumSet.noneOf(ExceptionTypes.class);
        for (String exceptionStr : set) {
            try {
                // Names that no longer match an ExceptionTypes constant are dropped silently
                // rather than failing the whole read.
                list.add(ExceptionTypes.valueOf(exceptionStr));
            } catch (IllegalArgumentException | NullPointerException e) {

            }
        }
        return list;
    }

    public String getLastDay() {
        return get(mContext, KEY_LAST_DAY, (String) null);
    }

    public void setLastDay(String d) {
        put(mContext, KEY_LAST_DAY, d);
    }

    public void setCurrentSignature(String base64signature) {
        put(mContext, KEY_SIGNATURE, base64signature);
    }

    public String getCurrentSignature() {
        return get(mContext, KEY_SIGNATURE, (String) null);
    }

    public void setUseEld(boolean enabled) {
        put(mContext, KEY_ELD, enabled);
    }

    public boolean getUseEld() {
        // On devices below API level 18 (JELLY_BEAN_MR2) this reports false whatever value was
        // stored by setUseEld.
        if (android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 > Build.VERSION.SDK_INT) return false;
        return get(mContext, KEY_ELD, false);
    }

    public void setIsFlexUser(boolean isFlexUser) {
        put(mContext, KEY_IS_FLEX_USER, isFlexUser);
    }

    public boolean getIsFlexUser() {
        return get(mContext, KEY_IS_FLEX_USER, false);
    }

    public void setHasUnIdentifiedLogToSync(boolean value) {
        put(mContext, KEY_UNIDENTIFIED_LOG_SYNC_PENDING, value);
    }

    public boolean getHasUnIdentifiedLogToSync() {
        return get(mContext, KEY_UNIDENTIFIED_LOG_SYNC_PENDING, false);
    }

    public void setIsAOBRD(boolean isAOBRD) {
        put(mContext, KEY_IS_AOBRD, isAOBRD);
    }

    public boolean getIsAOBRD() {
        return get(mContext, KEY_IS_AOBRD, false);
    }

    public void setLogsPendingUpload(boolean enabled) {
        put(mContext, KEY_PENDING_LOGS_AVAILABLE, enabled);
    }

    public void setLogsFailedDate(long millis) {
        // Stored as a long in milliseconds; the getter returns -1 when no failure time has been
        // recorded.
        put(mContext, KEY_LOGS_FAILED_DATE, millis);
    }

    public long getLogsFailedDate() {
        return get(mContext, KEY_LOGS_FAILED_DATE, -1L);
    }

    public boolean isAnyLogPendingUpload() {
        // Defaults to true, so before the first setLogsPendingUpload call, and after clearPrefs,
        // callers assume logs still wait for upload.
        return get(mContext, KEY_PENDING_LOGS_AVAILABLE, true);
    }

    public void setLoginEventPending(boolean pending) {
        put(mContext, KEY_PENDING_LOGIN_EVENT, pending);
    }

    public boolean isLoginEventPending() {
        // Also defaults to true, so a fresh or cleared install treats the login event as not yet
        // sent.
        return get(mContext, KEY_PENDING_LOGIN_EVENT, true);
    }

    public void setupTimeZoneFromUser(User user) throws IllegalArgumentException {
        // Validates the whole chain before writing anything, so a user without a company or
        // company time zone leaves both stored zones untouched and the caller gets the exception.
        if (user == null || user.getCompany() == null || user.getCompany().getTimeZone() == null) {
            throw new IllegalArgumentException("time zone must be set by company manager");
        }
        String timeZone = user.getCompany().getTimeZone();
        // Writes the same zone under two keys: the one read by getLastTimeZone and the one read by
        // getCurrentUserTimeZone.
        setLastTimeZone(timeZone);
        setCurrentUserTimeZone(timeZone);
    }

    /**
     * Holds both the instance monitor and the static SYNC_LOCK, so two helpers built from
     * different contexts still cannot interleave their read-copy-write of the id set.
     */
    public synchronized void postponeEldDocumentDelete(String elDocId) {
        synchronized (SYNC_LOCK) {
            Set<String> ids = get(mContext, KEY_ELD_DOCUMENTS_IDS_TO_DELETE, (Set<String>) null);

            if (ids == null) {
                // First postponed id: starts a linked set so ids keep insertion order in memory;
                // adding an id that is already present leaves the set unchanged.
                ids = new LinkedHashSet<>(10);
            } else {
                // the set returned by SharedPreferences must not be modified in place
                ids = new LinkedHashSet<>(ids);
            }

            ids.add(elDocId);
            // Writes the whole copied set back; the key only ever holds the latest full set, not
            // individual additions.
            put(mContext, KEY_ELD_DOCUMENTS_IDS_TO_DELETE, ids);
        }
    }

    /**
     * Returns the stored set itself, or null when nothing was ever postponed; per the
     * SharedPreferences contract callers must not modify it and should copy it first, as the two
     * methods around this one do.
     */
    public Set<String> getPostponedEldDocumentIds() {
        return get(mContext, KEY_ELD_DOCUMENTS_IDS_TO_DELETE, (Set<String>) null);
    }


    /**
     * Removes at most one id, matched case-insensitively, e.g. "ABC12" removes a stored "abc12";
     * if nothing matches, nothing is written.
     */
    public synchronized void resetPostponeEldDocumentDelete(String docId) {
        synchronized (SYNC_LOCK) {
            Set<String> ids = get(mContext, KEY_ELD_DOCUMENTS_IDS_TO_DELETE, (Set<String>) null);

            // Nothing was ever postponed, so there is nothing to remove and no write is made.
            if (ids == null) {
                return;
            }

            // the set returned by SharedPreferences must not be modified in place
            ids = new LinkedHashSet<>(ids);

            // Removing during the for-each is only workable because the loop breaks immediately
            // afterwards; taking another iterator step after remove would throw
            // ConcurrentModificationException.
            for (String itemToDel : ids) {
                if (itemToDel.equalsIgnoreCase(docId)) {
                    ids.remove(itemToDel);
                    put(mContext, KEY_ELD_DOCUMENTS_IDS_TO_DELETE, ids);
                    break;
                }
            }

        }
    }

    public String getDriverCabinUUID() {
        return get(mContext, KEY_DRIVER_CABIN_UUID, (String) null);
    }

    /**
     * Storing the UUID also updates the beacon flag, so the two keys stay consistent when set
     * through this method.
     */
    public void saveDriverCabinUUID(String driverCabinUUID) {
        put(mContext, KEY_DRIVER_CABIN_UUID, driverCabinUUID);

        // True only if driverCabinUUID is valid
        if (null != driverCabinUUID && !driverCabinUUID.isEmpty()) {
            setBeaconRequired(true);
        } else {
            setBeaconRequired(false);
        }
    }

    public boolean isBeaconRequired() {
        return get(mContext, KEY_IS_BEACON_REQUIRED, false);
    }

    public void setBeaconRequired(boolean isBeaconRequired) {
        put(mContext, KEY_IS_BEACON_REQUIRED, isBeaconRequired);
    }

    public void setExemptFromEld(boolean exempt) {
        // The flag is stored under KEY_ELD_STATUS, so that key holds a boolean and must only be
        // read with the boolean getter.
        put(mContext, KEY_ELD_STATUS, exempt);
    }

    public boolean isExemptFromEld() {
        return get(mContext, KEY_ELD_STATUS, false);
    }

    public void setEldAnnotation(String annotation) {
        put(mContext, KEY_ELD_ANNOTATION, annotation);
    }

    public String getEldAnnotation() {
        return get(mContext, KEY_ELD_ANNOTATION, (String) null);
    }

    public void setIsMoving(boolean moves) {
        put(mContext, KEY_IS_MOVING, moves);
    }

    public boolean isMoving() {
        return get(mContext, KEY_IS_MOVING, false);
    }

    public void setIsPersonalConveyenceEnabled(boolean enable) {
        put(mContext, KEY_IS_PERSONAL_CONVEYENCE_ENABLED, enable);
    }

    public boolean isPersonalConveyenceEnabled() {
        return get(mContext, KEY_IS_PERSONAL_CONVEYENCE_ENABLED, false);
    }

    public void setVehicleId(Long vehicleId) {
        // The Long argument is unboxed to select the long overload of put, so passing null throws
        // NullPointerException before anything is written.
        put(mContext, KEY_VEHICLE_ID, vehicleId);
    }

    public long getVehicleId() {
        // Returns 0 when no vehicle id was stored, so 0 stands for no vehicle to the callers of
        // this getter.
        return get(mContext, KEY_VEHICLE_ID, 0L);
    }

    public void setDriverId(Long driverId) {
        // Same unboxing as setVehicleId: a null driver id throws NullPointerException.
        put(mContext, KEY_DRIVER_ID, driverId);
    }

    public long getDriverId() {
        return get(mContext, KEY_DRIVER_ID, 0L);
    }

    public void setCoDriverId(long coDriverId) {
        // Takes a primitive long, unlike the driver and vehicle setters, so there is no null case
        // here.
        put(mContext, KEY_CO_DRIVER_ID, coDriverId);
    }

    public long getCoDriverId() {
        return get(mContext, KEY_CO_DRIVER_ID, 0L);
    }

    public void setIsYardMovesEnabled(boolean isEnabled) {
        put(mContext, KEY_IS_YARD_MOVES_ENABLED, isEnabled);
    }

    public boolean isYardMovesEnabled() {
        return get(mContext, KEY_IS_YARD_MOVES_ENABLED, false);
    }

    /**
     * Every read and write fetches the same private file by name; Android returns a cached
     * instance per name, so repeated calls see each other's applied changes at once.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_TERMS, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        // A new editor per call means each put is its own small transaction; methods that write
        // two keys commit them separately.
        return getPrefs(context).edit();
    }

    private static void put(Context context, String key, int value) {
        // apply() updates memory immediately and writes to disk in the background, so values
        // written just before a process kill may not persist.
        getEditor(context).putInt(key, value).apply();
    }

    private static void put(Context context, String key, boolean value) {
        getEditor(context).putBoolean(key, value).apply();
    }

    private static void put(Context context, String key, float value) {
        getEditor(context).putFloat(key, value).apply();
    }

    private static void put(Context context, String key, long value) {
        getEditor(context).putLong(key, value).apply();
    }

    private static void put(Context context, String key, String value) {
        // Passing null is accepted; afterwards the String getters see no stored string and return
        // their supplied default.
        getEditor(context).putString(key, value).apply();
    }

    private static void put(Context context, String key, Set<String> value) {
        // The set is handed to SharedPreferences as is, so callers should pass a copy they will
        // not modify later, as postponeEldDocumentDelete does.
        getEditor(context).putStringSet(key, value).apply();
    }

    private static int get(Context context, String key, int defaultValue) {
        return getPrefs(context).getInt(key, defaultValue);
    }

    private static boolean get(Context context, String key, boolean defaultValue) {
        // With a null context every boolean getter returns false, ignoring its default, e.g.
        // isAnyLogPendingUpload then reports false even though its default is true; the other
        // getters have no such check.
        if (context == null) return false;
        else return getPrefs(context).getBoolean(key, defaultValue);
    }

    private static float get(Context context, String key, float defaultValue) {
        return getPrefs(context).getFloat(key, defaultValue);
    }

    private static long get(Context context, String key, long defaultValue) {
        // Like the other typed getters, throws ClassCastException if the key holds a value of
        // another type.
        return getPrefs(context).getLong(key, defaultValue);
    }

    private static String get(Context context, String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }

    private static Set<String> get(Context context, String key, Set<String> defaultValue) {
        // Returns the stored set itself or the given default, which may be null.
        return getPrefs(context).getStringSet(key, defaultValue);
    }

    public void setLastDayEldConnected(String d) {
        // The key constant is declared further down the class; static fields can be referenced
        // from instance methods regardless of declaration order.
        put(mContext, KEY_ELD_CONNECTED_TODAY, d);
    }

    public String getLastDayEldConnected() {
        return get(mContext, KEY_ELD_CONNECTED_TODAY, "");
    }

    public void setEngineSpeed(String engineSpeed) {
        put(mContext, KEY_ENGINE_SPEED, engineSpeed);
    }

    public String getEngineSpeed() {
        // Engine speed is kept as text, and the default is the string "0" rather than a number.
        return get(mContext, KEY_ENGINE_SPEED, "0");
    }

    public void setDriveSwitchSpeed(double speedThreshold) {
        // Narrowed to float because SharedPreferences has no double type; the getter widens it
        // back.
        put(mContext, KEY_DRIVE_SWITCH_SPEED, (float) speedThreshold);
    }

    public double getDriveSwitchSpeed() {
        // Defaults to 5.0 when no threshold was stored; the float is widened to double on return.
        return get(mContext, KEY_DRIVE_SWITCH_SPEED, 5.0f);
    }

    private static final String KEY_ELD_CONNECTED_TODAY = "com.app.gorillafleetintelligence.KEY_ELD_CONNECTED_TODAY";

    public boolean getIsReportedUnIdentifiedDiagnostics() {
        return get(mContext, KEY_HAS_UNIDENTIFIED_DIAGONOSTICS, false);
    }

    public void setHasUnidentifiedDiagnostics(boolean status) {
        put(mContext, KEY_HAS_UNIDENTIFIED_DIAGONOSTICS, status);
    }

    public void setSubscriptions(String string) {
        put(mContext, KEY_SUBSCRIPTIONS, string);
    }

    public List<Integer> getSubscriptions() {
        // Expects a comma-separated list of integers, e.g. "1,4,7" becomes [1, 4, 7].
        String subscriptions = get(mContext, KEY_SUBSCRIPTIONS, "");
        List<Integer> list = null;

        // Nothing stored yields null rather than an empty list, so callers must check for null.
        if (subscriptions == null || "".equals(subscriptions)) {
            return null;
        }

        list = new ArrayList<>();
        String[] split = subscriptions.split(",");

        for (String item : split) {
            // Items must be plain digits; a space or any non-numeric text, e.g. "1, 4", makes
            // Integer.parseInt throw NumberFormatException, which reaches the caller.
            list.add(Integer.parseInt(item));
        }

        return list;
    }

    public void setFmcsaLastSendDate(String s) {
        put(mContext, KEY_FMCSA_LAST_SEND_DATE, s);
    }

    public String getFmcsaLastSendDate() {
        return get(mContext, KEY_FMCSA_LAST_SEND_DATE, (String) null);
    }

    public void setLastOdometer(double odometer) {
        // Float keeps about seven significant digits, so large readings are rounded: 1234567.89 is
        // stored as 1234567.875.
        put(mContext, KEY_LAST_ODOMETER, (float) odometer);
    }

    public double getLastOdometer() {
        return get(mContext, KEY_LAST_ODOMETER, 0f);
    }

    public void setLastEngineHours(long engineHours) {
        // Engine hours are kept as a whole long; any fraction must be dropped by the caller before
        // this call.
        put(mContext, KEY_LAST_ENGINE_HOURS, engineHours);
    }

    public long getLastEngineHours() {
        return get(mContext, KEY_LAST_ENGINE_HOURS, 0L);
    }

    public void setLastEngineStatus(boolean status) {
        put(mContext, KEY_ENGINE_ON, status);
    }

    public boolean getLastEngineStatus() {
        return get(mContext, KEY_ENGINE_ON, false);
    }

    public void setEldLatLng(double latitude, double longitude) {
        // Latitude and longitude are narrowed to float and written through two separate editors,
        // so the pair is not committed as one unit.
        put(mContext, KEY_ELD_LATITUDE, (float) latitude);
        put(mContext, KEY_ELD_LONGITUDE, (float) longitude);
    }

    public double getEldLatitude() {
        // Returns 0.0 when no position was stored, the same value as a real position at zero
        // degrees.
        return get(mContext, KEY_ELD_LATITUDE, 0f);
    }

    public double getEldLongitude() {
        return get(mContext, KEY_ELD_LONGITUDE, 0f);
    }

    public void setDataTransferMalfunctionSentDate(String s) {
        put(mContext, KEY_DATA_TRANSFER_MALFN_SENT_DATE, s);
    }

    public String getDataTransferMalfunctionSentDate() {
        return get(mContext, KEY_DATA_TRANSFER_MALFN_SENT_DATE, "");
    }

    public String getBTChanneltype() {
        // Returns the raw stored name, not an EldChannelType, so converting it back is left to the
        // caller.
        return get(mContext, KEY_CHANNEL_TYPE, (String) null);
    }

    public void setBTChannelType(EldChannelType btChannelType) {
        // Stores the enum's toString text, which is what getBTChanneltype hands back.
        put(mContext, KEY_CHANNEL_TYPE, btChannelType != null ? btChannelType.toString() : null);
    }

    public void setESN(String esnString) {
        put(mContext, KEY_ESN, esnString);
    }

    public String getESN() {
        return get(mContext, KEY_ESN, (String) null);
    }


    private EldChannelType mEldChannelType;

    public void clearPrefs() {
        // Removes every key in the file, including terms acceptance and postponed document ids;
        // afterwards each getter returns its default, so the two pending flags read true again.
        getEditor(mContext).clear().apply();
    }

    public void setTerminalAddress(String terminalAddress) {
        put(mContext, KEY_TERMINAL_ADDRESS, terminalAddress);
    }

    public String getTerminalAddress() {
        return get(mContext, KEY_TERMINAL_ADDRESS, "");
    }

    public boolean isCycleChanged() {
        return get(mContext, KEY_CYCLE_CHANGED, false);
    }

    public void setCycleChanged(boolean value) {
        put(mContext, KEY_CYCLE_CHANGED, value);
    }

    public void setLastOdometerFromCoordinates(double odometerFromCoordinates) {
        // Narrowed to float like the other odometer value, with the same rounding on large
        // distances.
        put(mContext, LAST_ODOMETER_FROM_COORDINATES, (float) odometerFromCoordinates);
    }

    public double getLastOdometerFromCoordinates() {
        return get(mContext, LAST_ODOMETER_FROM_COORDINATES, 0f);
    }

    public void setTerminalZipCode(String terminalZipCode) {
        put(mContext, KEY_TERMINAL_ZIP_CODE, terminalZipCode);
    }

    public void setCompanyZipCode(String companyZipCode) {
        put(mContext, KEY_COMPANY_ZIP_CODE, companyZipCode);
    }

    public String getCompanyZipCode() {
        return get(mContext, KEY_COMPANY_ZIP_CODE, "");
    }

    public String getTerminalZipCode() {
        return get(mContext, KEY_TERMINAL_ZIP_CODE, "");
    }

    public void setSerialNumber(String sNumber) {
        put(mContext, KEY_SERIAL_NUMBER, sNumber);
    }

    public String getSerialNumber() {
        return get(mContext, KEY_SERIAL_NUMBER, "");
    }

    public void setShouldResetYardMoves(boolean value) {
        put(mContext, KEY_SHOULD_RESET_YM, value);
    }

    public boolean shouldResetYardMoves() {
        return get(mContext, KEY_SHOULD_RESET_YM, false);
    }

    public void setCurrentUserTimeZone(String currentUserTimeZone) {
        put(mContext, KEY_CURRENT_TIMEZONE, currentUserTimeZone);
    }

    public String getCurrentUserTimeZone() {
        return get(mContext, KEY_CURRENT_TIMEZONE, "");
    }

    public void setLatestTimezone(String tzName) {
        put(mContext, KEY_LATEST_TIMEZONE, tzName);
    }

    public String getLatestTimezone() {
        return get(mContext, KEY_LATEST_TIMEZONE, "");
    }

    public void setCompanyTimeZone(String userCompanyTimeZone) {
        put(mContext, KEY_COMPANY_TIMEZONE, userCompanyTimeZone);
    }

    public String getCompanyTimezone() {
        return get(mContext, KEY_COMPANY_TIMEZONE, "");
    }

    public void setExistingTimeZone(String timeZone_from) {
        put(mContext, KEY_EXISTING_TIMEZONE, timeZone_from);
    }

    public String getExistingTimeZone() {
        return get(mContext, KEY_EXISTING_TIMEZONE, "");
    }

    public void setExistingTerminalAddress(String addr) {
        put(mContext, KEY_EXISTING_TERMINAL_ADDRESS, addr);
    }

    public String getExistingTerminalAddress() {
        return get(mContext, KEY_EXISTING_TERMINAL_ADDRESS, "");
    }

    public void setPushInstanceId(String instanceId) {
        put(mContext, KEY_PUSH_NOTIFICATION_ID, instanceId);
    }

    public String getPushInstanceId() {
        return get(mContext, KEY_PUSH_NOTIFICATION_ID, "");
    }

    public void setDistanceUnit(DistanceUnit unit) {
        // Stores the unit's string value, not its enum name; a null unit throws
        // NullPointerException here.
        put(mContext, KEY_DISTANCE_UNIT, unit.getValue());
    }

    public DistanceUnit getDistanceUnit() {
        // With nothing stored, the MILES value is used, so fromString turns the default back into
        // the miles unit.
        return DistanceUnit.fromString(get(mContext, KEY_DISTANCE_UNIT, DistanceUnit.MILES.getValue()));
    }

    public void setSimmaHardwareVersion(int version) {
        put(mContext, KEY_SIMMA_HARDWARE_VERSION, version);
    }

    public int getSimmaHardwareVersion() {
        return get(mContext, KEY_SIMMA_HARDWARE_VERSION, 0);
    }

    public void setSimmaSoftwareVersion(int version) {
        put(mContext, KEY_SIMMA_SOFTWARE_VERSION, version);
    }

    public int getSimmaSoftwareVersion() {
        return get(mContext, KEY_SIMMA_SOFTWARE_VERSION, 0);
    }

    public void setSimmaVersionCheckNeeded(boolean isCheckNeeded) {
        put(mContext, KEY_SIMMA_VERSION_CHECK_NEEDED, isCheckNeeded);
    }

    public boolean getSimmaVersionCheckNeeded() {
        return get(mContext, KEY_SIMMA_VERSION_CHECK_NEEDED, false);
    }

    public void setIsAdverseDrivingConditionEnabled(boolean isEnabled) {
        put(mContext, KEY_ADVERSE_DRIVING_CONDITION, isEnabled);
    }

    public boolean isAdverseDrivingConditionEnabled() {
        return get(mContext, KEY_ADVERSE_DRIVING_CONDITION, false);
    }

    public void setLastCheckLoadTime(String lastCheckLoadTime) {
        put(mContext, KEY_LAST_CHECK_LOAD_TIME, lastCheckLoadTime);
    }

    public String getLastCheckLoadTime() {
        return get(mContext, KEY_LAST_CHECK_LOAD_TIME, "");
    }

    public void setIsCheckLoadAlertEnabled(boolean isEnabled) {
        Log.i("CHECK_LOAD", "Is Check Load Alert Enabled -->" + isEnabled);
        put(mContext, KEY_CHECK_LOAD_ALERT, isEnabled);
    }

    public boolean isCheckLoadAlertEnabled() {
        return get(mContext, KEY_CHECK_LOAD_ALERT, false);
    }

    public void setIsNonDotTripEnabled(boolean isEnabled) {
        put(mContext, KEY_NON_DOT_TRIP_ENABLED, isEnabled);
    }

    public boolean isNonDotTripEnabled() {
        return get(mContext, KEY_NON_DOT_TRIP_ENABLED, false);
    }

    public VehicleState getLastVehicleState() {
        // When no state was stored, the raw value 1 is passed to getVehicleState; the int stored
        // by the setter comes from the state's getValue.
        int value = get(mContext, KEY_LAST_VEHICLE_STATE, 1);
        return VehicleState.getVehicleState(value);
    }

    public void setLastVehicleState(VehicleState state) {
        // A null state throws NullPointerException on getValue before anything is written.
        put(mContext, KEY_LAST_VEHICLE_STATE, state.getValue());
    }

    public void setIsNonDotTripAdminEnabled(boolean isEnabled) {
        put(mContext, KEY_NON_DOT_TRIP_ADMIN_ENABLED, isEnabled);
    }

    public boolean isNonDotTripAdminEnabled() {
        return get(mContext, KEY_NON_DOT_TRIP_ADMIN_ENABLED, false);
    }

    public void setIsELDEditEnabled(boolean isEnabled) {
        put(mContext, KEY_ELD_EVENT_EDIT, isEnabled);
    }

    public boolean isELDEditEnabled() {
        return get(mContext, KEY_ELD_EVENT_EDIT, false);
    }

    public void setSimmaFirmwareUpgradeNeeded(boolean isUpgradeNeeded) {
        put(mContext, KEY_IS_SIMMA_FIRMWARE_UPGRADE_NEEDED, isUpgradeNeeded);
    }

    public boolean isSimmaFirmwareUpgradeNeeded() {
        return get(mContext, KEY_IS_SIMMA_FIRMWARE_UPGRADE_NEEDED, false);
    }

    public void setLastRatedVersion(String appVersion) {
        // Unlike most setters, a null context is tolerated here and the call does nothing.
        if (mContext == null) {
            return;
        }

        put(mContext, KEY_LAST_RATED_VERSION, appVersion);
    }

    public String getLastRatedVersion() {
        return get(mContext, KEY_LAST_RATED_VERSION, "");
    }

    public void setLastRatedTime(String time) {
        put(mContext, KEY_LAST_RATED_TIME, time);
    }

    public String getLastRatedTime() {
        return get(mContext, KEY_LAST_RATED_TIME, "");
    }

    public void setAppRatingDismissed(boolean isDismissed) {
        // Same null-context guard as setLastRatedVersion: the flag is simply not stored.
        if (mContext == null) {
            return;
        }

        put(mContext, KEY_IS_APP_RATING_DIMISSED, isDismissed);
    }

    public boolean isAppRatingDismissed() {
        return get(mContext, KEY_IS_APP_RATING_DIMISSED, false);
    }


    public boolean isPartsInventoryEnabled() {
        return get(mContext, KEY_PARTS_INVENTORY_ENABLED, false);
    }

    public void setPartsInventoryEnabled(boolean isPartsInventoryEnabled) {
        put(mContext, KEY_PARTS_INVENTORY_ENABLED, isPartsInventoryEnabled);
    }

    public void setMapMode(int mapMode) {
        // The raw int is stored unchecked; getMapMode converts it with getModeByOrdinal and uses 0
        // when nothing is stored.
        put(mContext, KEY_MAP_MODE, mapMode);
    }

    public MapMode getMapMode() {
        return MapMode.getModeByOrdinal(get(mContext, KEY_MAP_MODE, 0));
    }

    public void setMapHidden(boolean hideMap) {
        put(mContext, KEY_IS_MAP_HIDDEN, hideMap);
    }

    public boolean isMapHidden() {
        return get(mContext, KEY_IS_MAP_HIDDEN, false);
    }

    public String getNewPlaystoreLink() {
        return get(mContext, KEY_NEW_PLAYSTORE_LINK, (String) null);
    }

    public void setNewPlaystoreLink(String link) {
        // Calling toString on a String returns the same text, so this stores the link unchanged,
        // or null.
        put(mContext, KEY_NEW_PLAYSTORE_LINK, link != null ? link.toString() : null);
    }

    public void setIsAGExemptionEnabled(boolean isAGExemptionEnabled) {
        put(mContext, KEY_AG_EXEMPTION, isAGExemptionEnabled);
    }

    public boolean isAGExemptionEnabled() {
        return get(mContext, KEY_AG_EXEMPTION, false);
    }

    public void setShowRatePopup(boolean val) {
        put(mContext, KEY_SHOW_RATE_POP_UP, val);
    }

    public boolean canShowRatePopup() {
        return get(mContext, KEY_SHOW_RATE_POP_UP, false);
    }

    public void setIsOWEnabled(boolean isOWEnabled) {
        put(mContext, KEY_IS_OW_ENABLED, isOWEnabled);
    }

    public boolean isOWEnabled() {
        return get(mContext, KEY_IS_OW_ENABLED, false);
    }

    public void setShowTransitionPopup(boolean val) {
        put(mContext, KEY_SHOW_TRANSITION_POP_UP, val);
    }

    public boolean canShowTransitionPopup() {
        return get(mContext, KEY_SHOW_TRANSITION_POP_UP, false);
    }

    public String getTransitionMessage() {
        return get(mContext, KEY_TRANSITION_MESSAGE, (String) null);
    }

    public void setTransitionMessage(String message) {
        put(mContext, KEY_TRANSITION_MESSAGE, message != null ? message.toString() : null);
    }

    public List<String> getAvailableCycleRules() {
        // Stored as one comma-joined string, e.g. "A,B" is read back as the list [A, B].
        String rules = get(mContext, KEY_AVAILABLE_CYCLE_RULES, "");
        List<String> listCycleRules = null;

        if (rules != null && !"".equals(rules)) {
            String[] values = rules.split(",");
            // Wrapped in a new ArrayList so the returned list can be changed by the caller;
            // String.split drops trailing empty items, so "A,B," also gives [A, B].
            listCycleRules = new ArrayList<>(Arrays.asList(values));
        }

        // With no stored rules this getter writes too: it returns every cycle rule and calls
        // setAllCycleRulesForUser, which also overwrites the default cycle rule, vehicle types,
        // default vehicle type and exceptions.
        if (listCycleRules == null || listCycleRules.isEmpty()) {
            listCycleRules = CycleRule.getAllCycleRules();
            setAllCycleRulesForUser();
        }

        return listCycleRules;

    }

    public void setAvailableCycleRules(List<String> rulesList) {
        // A null or empty list leaves the previously stored rules in place instead of clearing
        // them.
        if (rulesList != null && !rulesList.isEmpty()) {
            if (rulesList.toArray() != null) {
                // TextUtils.join calls toString on each element; an element that itself contains a
                // comma would be read back as two rules.
                String listString = TextUtils.join(",", rulesList.toArray());
                put(mContext, KEY_AVAILABLE_CYCLE_RULES, listString);
            }
        }
    }

    public void setAllCycleRulesForUser() {
        // Resets rules, vehicle types and exceptions to the full lists, with the first cycle rule
        // and first vehicle type as defaults; an empty list from either source makes get(0) throw
        // IndexOutOfBoundsException.
        List<String> allCycleRules = CycleRule.getAllCycleRules();
        List<String> allVehicleTypes = VehicleType.getAllVehicleTypes();
        List<String> allExceptions = ExceptionTypes.getAllExceptions();

        setAvailableCycleRules(allCycleRules);
        // The default rule stored here is what getLastCycleType falls back to when no last cycle
        // type is stored.
        setDefaultCycleRule(allCycleRules.get(0));
        setAvailableVehicleTypes(allVehicleTypes);
        setDefaultVehicleType(allVehicleTypes.get(0));
        setAvailableExceptions(allExceptions);
    }

    public List<String> getAvailableExceptions() {
        String exceptions = get(mContext, KEY_AVAILABLE_EXCEPTIONS, "");
        List<String> listExceptions = new ArrayList<>();
        if (exceptions != null && !"".equals(exceptions)) {
            // Returns a fixed-size list backed by the split array, so add or remove on it throws
            // UnsupportedOperationException; unlike the cycle rules, there is no fallback to all
            // exceptions.
            return Arrays.asList(exceptions.split(","));
        } else {
            return listExceptions;
        }
    }

    public void setAvailableExceptions(List<String> rulesList) {
        // Same rule as the cycle-rule setter: an empty or null list keeps the old value.
        if (rulesList != null && !rulesList.isEmpty()) {
            if (rulesList.toArray() != null) {
                String listString = TextUtils.join(",", rulesList.toArray());
                put(mContext, KEY_AVAILABLE_EXCEPTIONS, listString);
            }
        }
    }

    public List<String> getAvailableVehicleTypes() {
        String availableVehicleTypes = get(mContext, KEY_AVAILABLE_VEHICLE_TYPES, "");
        List<String> listAvailableVehicle = new ArrayList<>();
        if (availableVehicleTypes != null && !"".equals(availableVehicleTypes)) {
            // Also a fixed-size Arrays.asList view; an empty stored value gives a new, modifiable
            // empty list instead.
            return Arrays.asList(availableVehicleTypes.split(","));
        } else {
            return listAvailableVehicle;
        }
    }

    public void setAvailableVehicleTypes(List<String> rulesList) {
        // A null or empty list does not clear the stored vehicle types.
        if (rulesList != null && !rulesList.isEmpty()) {
            if (rulesList.toArray() != null) {
                String listString = TextUtils.join(",", rulesList.toArray());
                put(mContext, KEY_AVAILABLE_VEHICLE_TYPES, listString);
            }
        }

    }


    public String getDefaultCycleRule() {
        // Returns an empty string when no default was stored, which getLastCycleType cannot parse
        // and so replaces with USA_60_7.
        return get(mContext, KEY_DEFAULT_CYCLE_RULE, "");
    }

    public void setDefaultCycleRule(String cycleRule) {
        put(mContext, KEY_DEFAULT_CYCLE_RULE, cycleRule);
    }

    public String getDefaultVehicleType() {
        // Unlike the default cycle rule, this falls back to the Property name when nothing is
        // stored.
        return get(mContext, KEY_DEFAULT_VEHICLE_TYPE, VehicleType.Property.name());
    }

    public void setDefaultVehicleType(String vehicleType) {
        put(mContext, KEY_DEFAULT_VEHICLE_TYPE, vehicleType);
    }

    public double getOBD2OdometerOffset() {
        // The offset is kept as a float and widened to double on return, defaulting to zero.
        return get(mContext, KEY_OBD2_ODOMETER_OFFSET, 0.0f);
    }

    public void setOBD2OdometerOffset(double offset) {
        put(mContext, KEY_OBD2_ODOMETER_OFFSET, (float) offset);
    }

    public void setIsFleetOpsEnabled(boolean enabled) {
        put(mContext, KEY_IS_FLEET_OPS_ENABLED, enabled);
    }

    public boolean getIsFleetOpsEnabled() {
        return get(mContext, KEY_IS_FLEET_OPS_ENABLED, false);
    }

    public void setIsConnectionLogSyncInProgress(boolean inProgress) {
        // Only the flag is persisted; nothing in this class clears it automatically, so it stays
        // set until the setter or clearPrefs changes it.
        put(mContext, KEY_IS_CONNECTION_LOG_SYNC_IN_PROGRESS, inProgress);
    }

    public boolean getIsConnectionLogSyncInProgress() {
        return get(mContext, KEY_IS_CONNECTION_LOG_SYNC_IN_PROGRESS, false);
    }

    public boolean getIsManualDrivingSwitchEnabled() {
        return get(mContext, KEY_IS_MANUAL_DRIVING_SWITCH_ENABLED, false);
    }

    public void setIsManualDrivingSwitchEnabled(boolean enabled) {
        put(mContext, KEY_IS_MANUAL_DRIVING_SWITCH_ENABLED, enabled);
    }

    public void setIsLastDocumentsSyncScheduled(boolean isLastBatchDocumentsSync) {
        put(mContext, KEY_IS_LAST_DOCUMENTS_SYNC_SCHEDULED, isLastBatchDocumentsSync);
    }

    public boolean isLastDocumentsSyncScheduled() {
        return get(mContext, KEY_IS_LAST_DOCUMENTS_SYNC_SCHEDULED, false);
    }

    public void setStates(String states) {
        // Takes the jurisdictions as a raw JSON string; it is only parsed when getStates is
        // called.
        put(mContext, KEY_STATES, states);
    }

    public Map<String, List<JurisdictionItem>> getStates() {
        // Nothing stored means an empty string, for which the method returns null rather than an
        // empty map.
        String states = get(mContext, KEY_STATES, "");

        Map<String, List<JurisdictionItem>> jurisdictions = null;
        if (!"".equals(states)) {
            // The TypeToken subclass keeps the generic map and list types, which erasure would
            // otherwise lose, so Gson builds JurisdictionItem objects instead of plain maps.
            Type type = new TypeToken<Map<String, List<JurisdictionItem>>>(){}.getType();
            // Malformed JSON makes Gson throw JsonSyntaxException, which is not caught here and
            // reaches the caller.
            jurisdictions = new Gson().fromJson(states, type);
        }

        return jurisdictions;
    }

}
