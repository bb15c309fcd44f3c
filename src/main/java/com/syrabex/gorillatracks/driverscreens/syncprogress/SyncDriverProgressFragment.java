/*
 * Fetches the driver record once, then save maps it onto Vehicle and User rows, preferences,
 * CredentialsHelper and the rules and network singletons. The same JSON is read twice for the
 * user: once with the m-prefix naming strategy for the database model, and once with default
 * naming for the network model that sets the time zone. Any SQLException or runtime exception
 * while saving, including a missing key or an unknown vehicle state, becomes onSyncFailed with its
 * message. On success the drawer items are refreshed and the flow moves on to the first screen or
 * to rules setup.
 */
package com.syrabex.gorillatracks.driverscreens.syncprogress;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.app.gorillasafety.R;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.Role;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.driverscreens.setuprules.SetupRulesFragment;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.enums.VehicleState;
import com.syrabex.gorillatracks.services.ibeacon.IBeaconMonitoringService;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.SyncProgressFragment;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.CredentialsHelper;
import com.syrabex.gorillatracks.utils.RoleActivityHelper;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

/**
 * Shown when no applied login is stored: downloads the signed-in driver's user, vehicle, company,
 * subscriptions, rules and settings into the database and preferences, marks the login applied to
 * that user and vehicle, and goes on.
 */
public class SyncDriverProgressFragment extends SyncProgressFragment {

    /** The stored models' fields are named m + the server's name. */
    private static final FieldNamingStrategy M_PREFIX =
            f -> Character.toLowerCase(f.getName().charAt(1)) + f.getName().substring(2);

    @Override
    protected void sync() {
        NetworkProvider.getProvider().getDriver(new ApiCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject driver) {
                // The reply can arrive after the fragment has left its activity; then nothing is
                // saved or shown.
                if (getActivity() == null) return;
                try {
                    save(getActivity(), driver);
                } catch (SQLException | RuntimeException e) {
                    // String.valueOf turns an exception without a message into the text "null"
                    // rather than passing null on.
                    onSyncFailed(String.valueOf(e.getMessage()));
                    return;
                }
                // Only a DriverActivity has these drawer items; any other host skips the refresh.
                if (getActivity() instanceof DriverActivity) {
                    showMenuItems((DriverActivity) getActivity());
                }
                // A first sign-in sets up the rules first; the setup screen's Finish leads on.
                if (new CredentialsHelper(getActivity()).isWasLogin()) {
                    RoleActivityHelper.goToFirstFragment(getActivity());
                } else {
                    startFragment(new SetupRulesFragment());
                }
            }

            @Override
            public void onFailure(ApiError error) {
                onSyncFailed(error.getMessage());
            }
        });
    }

    private static void save(Context context, JsonObject driver) throws SQLException {
        // Maps each field to a JSON key by dropping the field's first character and lowercasing
        // the next, so field mFirstName reads key firstName.
        Gson gson = new GsonBuilder().setFieldNamingStrategy(M_PREFIX).create();
        // The vehicle comes from the nested vehicle object, and the user from the top level of the
        // same reply.
        Vehicle vehicle = gson.fromJson(driver.get("vehicle"), Vehicle.class);
        User user = gson.fromJson(driver, User.class);
        PreferencesHelper preferences = new PreferencesHelper(context);
        preferences.setupTimeZoneFromUser(new Gson().fromJson(driver, com.syrabex.gorillatrack.model.network.User.class));
        // createOrUpdate inserts the row or overwrites the one with the same id, so a repeated
        // sync does not duplicate rows.
        DatabaseProvider.getInstance().getVehicleDao().createOrUpdate(vehicle);
        DatabaseProvider.getInstance().getUserDao().createOrUpdate(user);

        JsonObject company = driver.getAsJsonObject("company");
        // Stored as one comma-joined string: subscriptions a and b become "a,b".
        preferences.setSubscriptions(TextUtils.join(",", strings(company.getAsJsonArray("subscriptions"))));
        JsonObject rules = company.getAsJsonObject("rules");
        preferences.setAvailableCycleRules(strings(rules.getAsJsonArray("cycleRules")));
        preferences.setAvailableExceptions(strings(rules.getAsJsonArray("exceptions")));
        preferences.setAvailableVehicleTypes(strings(rules.getAsJsonArray("vehicleTypes")));
        // get returns null for a missing key and the call on it then throws, which sync reports as
        // a failure. The same holds for each required field below.
        preferences.setDefaultCycleRule(rules.get("defaultCycleRule").getAsString());
        preferences.setDefaultVehicleType(rules.get("defaultVehicleType").getAsString());

        // The company's features, the driver's roles, ELD use and exemption, and duty permissions.
        preferences.setIsFleetOpsEnabled(company.get("fleetOps").getAsBoolean());
        preferences.setPartsInventoryEnabled(company.get("partsInventory").getAsBoolean());
        preferences.setIsManualDrivingSwitchEnabled(company.get("manualDrivingSwitch").getAsBoolean());
        preferences.setDriveSwitchSpeed(company.get("driveSwitchSpeed").getAsDouble());
        preferences.setIsNonDotTripAdminEnabled(company.get("nonDotTrip").getAsBoolean());
        // Dual roles is true only when both the Driver and Mechanic names are present; any other
        // roles do not change it.
        new CredentialsHelper(context).setDualRoles(strings(driver.getAsJsonArray("roles"))
                .containsAll(Arrays.asList(Role.Driver.name(), Role.Mechanic.name())));
        preferences.setIsFlexUser(driver.get("isFlexUser").getAsBoolean());
        preferences.setUseEld(driver.get("useEld").getAsBoolean());
        preferences.setIsAOBRD(driver.get("isAOBRD").getAsBoolean());
        preferences.setExemptFromEld(driver.get("exemptFromEld").getAsBoolean());
        // string() lets this field be missing or JSON null, and null is stored then.
        preferences.setEldAnnotation(string(driver.get("eldAnnotation")));
        // valueOf throws for a name the enum lacks, which fails the sync.
        preferences.setLastVehicleState(VehicleState.valueOf(driver.get("vehicleState").getAsString()));
        preferences.setIsPersonalConveyenceEnabled(driver.get("personalConveyance").getAsBoolean());
        preferences.setIsYardMovesEnabled(driver.get("yardMoves").getAsBoolean());
        preferences.setIsNonDotTripEnabled(driver.get("nonDotTrip").getAsBoolean());

        // Read from the raw vehicle object; a missing or null UUID is stored as null.
        preferences.saveDriverCabinUUID(string(driver.getAsJsonObject("vehicle").get("driverCabinUUID")));
        preferences.setDriverId(user.getId());
        preferences.setVehicleId(vehicle.getId());
        RulesHolder.getInstance().setCurrentUserId(user.getId());
        NetworkProvider.getProvider().setLoginData(user.getId(), vehicle.getId());
        // Marked after every write and setting above, so the login counts as applied only once
        // they have all succeeded.
        new CredentialsHelper(context).markLoginApplied(user.getId(), vehicle.getId());
        if (preferences.isBeaconRequired()) {
            IBeaconMonitoringService.startTracking(context, null);
        }
    }

    /** Shows or hides the drawer items that the stored settings decide, as DriverActivity does at its start. */
    private static void showMenuItems(DriverActivity activity) {
        activity.setupFleetOpsMenu();
        activity.setupUnidentifiedLogMenu();
        activity.setEldInfoVisibility();
        // The mechanic item is shown only for dual-role users, and the change-trailer item is
        // hidden when the stored vehicle state is NON_VEHICLE.
        activity.findViewById(R.id.menu_mechanic).setVisibility(
                new CredentialsHelper(activity).isDualRoles() ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.menu_change_trailer).setVisibility(
                RulesHolder.getInstance().getVehicleState() == VehicleState.NON_VEHICLE ? View.GONE : View.VISIBLE);
    }

    private static String string(JsonElement element) {
        // Null for an absent key or a JSON null, otherwise the element's string form.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static List<String> strings(JsonArray array) {
        // Converts a JSON array of strings to a list; a null array gives null.
        return new Gson().fromJson(array, new TypeToken<List<String>>() { }.getType());
    }
}
