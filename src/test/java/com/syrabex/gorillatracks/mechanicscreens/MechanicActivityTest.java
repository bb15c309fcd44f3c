/*
 * Drives the mechanic screens against data served by the fleet server rule. The first test adds
 * the mechanic role to the first served driver and shows that the mechanic menu is refused without
 * the mechanic subscription. It then follows the role-switch intent into MechanicActivity, where a
 * stored work order flagged for resend is sent, and goes back to DriverActivity. The second test
 * adds a receipt photo through a faked camera and checks that the submitted work order and its
 * image are held by the server. Both tests wait with FleetServerRule.await for background loads
 * instead of fixed delays.
 */
package com.syrabex.gorillatracks.mechanicscreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.gorillasafety.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatracks.FleetServerRule;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.commonscreens.UpgradeRequiredDialog;
import com.syrabex.gorillatracks.driverscreens.setuprules.SetupRulesFragment;
import com.syrabex.gorillatracks.mechanicscreens.workorders.WorkOrderScheduledFragment;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.SubscriptionStatus;
import com.syrabex.gorillatracks.services.rules.VehicleType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class MechanicActivityTest {

    /**
     * Each test reads and changes its served fleet data through mFleet.server.
     */
    @Rule
    public final FleetServerRule mFleet = new FleetServerRule();

    @Test
    public void aDualRoleDriverNeedsTheMechanicSubscriptionToSwitchToTheScheduledWorkOrdersWithTheCompanysPartsRowsAndBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JsonArray roles = mFleet.server.getData().getAsJsonArray("drivers").get(0).getAsJsonObject().getAsJsonArray("roles");
        // Changing the served JSON before the activity starts makes the sign-in see a driver with
        // both roles.
        roles.add("Mechanic");
        ActivityController<DriverActivity> controller = Robolectric.buildActivity(DriverActivity.class).setup();
        DriverActivity driver = controller.get();
        FleetServerRule.await(() -> driver.getCurrentFragment() instanceof SetupRulesFragment);
        View menu = driver.findViewById(R.id.menu_mechanic);
        FleetServerRule.await(() -> menu.getVisibility() == View.VISIBLE);
        menu.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without the subscription, the click only shows the upgrade dialog under the activity's
        // tag and no switch happens.
        assertTrue(driver.getSupportFragmentManager().findFragmentByTag("DriverActivity") instanceof UpgradeRequiredDialog);

        // Subscriptions are stored as the ordinal of the status, written as text.
        new PreferencesHelper(context).setSubscriptions(String.valueOf(SubscriptionStatus.MECHANIC.ordinal()));
        menu.performClick();
        // With the subscription, the driver screen finishes itself; pausing, stopping and
        // destroying it settles its lifecycle before its started intents are read.
        FleetServerRule.await(driver::isFinishing);
        controller.pause().stop().destroy();
        Intent next;
        // Other activities may have been started first, so intents are drained until the one
        // carrying the mechanic role action appears.
        do {
            next = shadowOf(driver).getNextStartedActivity();
        } while (!"com.app.gorillafleetintelligence.ROLE_Mechanic".equals(next.getAction()));
        assertEquals(MechanicActivity.class.getName(), context.getPackageManager().resolveActivity(next, 0).activityInfo.name);

        // A work order whose sending failed, its cost and note unsent.
        DatabaseProvider.getInstance().getWorkOrderDao().create(new Gson().fromJson("{\"mId\": 102, "
                + "\"mState\": \"IN_PROGRESS\", \"mVehicle\": {\"mId\": 1}, \"mCost\": 19.5, \"mNote\": \"bulb replaced\", \"mResend\": true, \"mRecipeImage\": []}", WorkOrder.class));
        // Starting MechanicActivity with that same intent follows the real role-switch path.
        MechanicActivity mechanic = Robolectric.buildActivity(MechanicActivity.class, next).setup().get();
        ListView list = mechanic.findViewById(R.id.list_workorders);
        // Two rows are expected: the served work order and the stored one.
        FleetServerRule.await(() -> list.getCount() == 2);
        // The resend put the stored order's cost on the server as the second work order entry,
        // while its note stays in the local database.
        JsonObject held = mFleet.server.getData().getAsJsonArray("workOrders").get(1).getAsJsonObject();
        assertEquals(19.5, held.get("mCost").getAsDouble(), 0);
        assertEquals("bulb replaced", DatabaseProvider.getInstance().getWorkOrderDao().queryForId(102L).getNote());
        // The stored order names vehicle 1 by id only, so its Property type must come from the
        // loaded vehicle data.
        assertEquals(VehicleType.Property, DatabaseProvider.getInstance().getVehicleDao().queryForId(1L).getType());

        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the first row must show the labour cost, parts cost and add-parts rows.
        for (int row : new int[] {R.id.lyt_labour_cost, R.id.lyt_parts_cost, R.id.lyt_add_parts}) {
            assertEquals(View.VISIBLE, mechanic.findViewById(row).getVisibility());
        }

        // The driver menu leads back to DriverActivity.
        mechanic.findViewById(R.id.menu_driver).performClick();
        next = shadowOf(mechanic).getNextStartedActivity();
        assertEquals(DriverActivity.class.getName(), context.getPackageManager().resolveActivity(next, 0).activityInfo.name);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSubmittedWorkOrderWithAReceiptPhotoIsHeldByTheFleetServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A stored signature lets submit go ahead without opening the signature dialog.
        new PreferencesHelper(context).setCurrentSignature("c2lnbmVk");
        // The CAMERA permission and a resolvable image-capture intent let the add-photo button
        // start the capture activity for result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Capture";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        MechanicActivity activity = Robolectric.buildActivity(MechanicActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_workorders);
        FleetServerRule.await(() -> list.getCount() == 2);
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.btn_add_photo).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Before the result is delivered, a 40 by 30 JPEG at quality 90 is written where the
        // activity reads the captured image; NATIVE graphics mode makes compress write real image
        // bytes.
        try (FileOutputStream out = new FileOutputStream(FilesHelper.getFullImageTempFile(activity))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        ((TextView) activity.findViewById(R.id.edit_cost)).setText("42.5");
        // Submitting has finished once the list fragment is back.
        activity.findViewById(R.id.btn_submit).performClick();
        FleetServerRule.await(() -> activity.getCurrentFragment() instanceof WorkOrderScheduledFragment);

        // The first served work order, id 101, must hold the typed cost with its resend flag
        // cleared.
        JsonObject held = mFleet.server.getData().getAsJsonArray("workOrders").get(0).getAsJsonObject();
        assertEquals(101, held.get("mId").getAsLong());
        assertEquals(42.5, held.get("mCost").getAsDouble(), 0);
        assertFalse(held.get("mResend").getAsBoolean());
        String receipt = held.getAsJsonArray("mRecipeImage").get(0).getAsString();
        // The receipt name is fetched under the server's files path; a 200 status shows the image
        // was uploaded.
        HttpURLConnection download = (HttpURLConnection) new URL(mFleet.server.getBaseUrl() + "files/" + receipt).openConnection();
        assertEquals(200, download.getResponseCode());
    }
}
