/*
 * Tests the scheduled work order details fragment, mostly hosted in FleetServerRule.HostActivity
 * over a locally stored work order 5 on vehicle 7. Each test sets up fields, dates, parts,
 * receipts or the stored signature, presses a button, and checks what reaches the local work order
 * table, the fleet server's data and uploads, or the next screen. Several tests point the server
 * URL at a port nothing serves, so sends fail and only local storage changes. The resend test then
 * restores the rule's URL so that a fresh MechanicActivity sends the stored order. Parts come back
 * through onActivityResult as a serialized list inside a bundle.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.app.gorillasafety.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.PartDetails;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatrack.model.database.WorkOrderState;
import com.syrabex.gorillatracks.FleetServerRule;
import com.syrabex.gorillatracks.mechanicscreens.MechanicActivity;
import com.syrabex.gorillatracks.driverscreens.setuprules.dialogs.DialogSignature;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.List;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WorkOrderScheduledDetailsFragmentTest {

    @Rule
    public final FleetServerRule mFleet = new FleetServerRule();
    /**
     * Hosts the fragment under test: startFragment swaps a fragment in and getCurrentFragment
     * reads it back.
     */
    private FleetServerRule.HostActivity mActivity;
    /**
     * Work order table access shared by setUp and the tests.
     */
    private Dao<WorkOrder, Long> mDao;

    @Before
    public void setUp() throws Exception {
        Gson gson = new Gson();
        // Vehicle 7 must exist before work order 5 refers to it by id.
        DatabaseProvider.getInstance().getVehicleDao().create(gson.fromJson("{\"mId\": 7, \"mName\": \"Truck 7\"}", Vehicle.class));
        mDao = DatabaseProvider.getInstance().getWorkOrderDao();
        // Work order 5 carries a report date and an empty receipt list; the begin-date test
        // compares against that report date.
        mDao.create(gson.fromJson("{\"mId\": 5, \"mUnitType\": \"Vehicle\", \"mVehicle\": {\"mId\": 7},"
                + " \"mCreateDate\": \"2024-05-10\", \"mRecipeImage\": []}", WorkOrder.class));
        mActivity = Robolectric.buildActivity(FleetServerRule.HostActivity.class).setup().get();
    }

    @Test
    public void submitIsRefusedForABeginDateBeforeTheReportDate() throws Exception {
        WorkOrder workOrder = mDao.queryForId(5L);
        // A begin date one day before the report date must be refused.
        workOrder.setBeginDate("2024-05-09");
        mDao.update(workOrder);
        mActivity.startFragment(WorkOrderScheduledDetailsFragment.create(5));

        mActivity.findViewById(R.id.btn_submit).performClick();

        // The refusal is an alert titled with the bad-date string, and the cost stays null because
        // nothing was saved.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mActivity.getString(R.string.workorder_dialog_bad_date_title),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(null, mDao.queryForId(5L).getCost());
    }

    @Test
    public void aFailedSendIsStoredWithItsPartsAndTheMechanicWindowResendsThem() throws Exception {
        // After the sign-in sync, the mechanic list is expected to show three rows, one of them
        // the served order 101.
        FleetServerRule.syncTheSignIn();
        new PreferencesHelper(mActivity).setCurrentSignature("c2lnbmVk");
        MechanicActivity mechanic = Robolectric.buildActivity(MechanicActivity.class).setup().get();
        ListView list = mechanic.findViewById(R.id.list_workorders);
        FleetServerRule.await(() -> list.getCount() == 3);
        // The URL is broken only now, so the list loads but the submit send fails.
        System.setProperty("fleetserver.url", "http://127.0.0.1:1/");
        int row = 0;
        while (((WorkOrder) list.getItemAtPosition(row)).getId() != 101) row++;
        shadowOf(list).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idle();
        WorkOrderScheduledDetailsFragment fragment = (WorkOrderScheduledDetailsFragment) mechanic.getCurrentFragment();
        ((TextView) mechanic.findViewById(R.id.edit_labour_cost)).setText("");
        ArrayList<PartDetails> parts = new ArrayList<>();
        parts.add(new PartDetails(1L, "Filter", 2, 4.5));
        parts.add(new PartDetails(2L, "Belt", 1, 10.25));
        Bundle bundle = new Bundle();
        bundle.putSerializable(WorkOrderScheduledDetailsFragment.PART_LIST, parts);
        // Parts reach the fragment the way the picker's result would: a list under PART_LIST
        // inside a bundle under PART_LIST_BUNDLE, with request code 2.
        fragment.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra(WorkOrderScheduledDetailsFragment.PART_LIST_BUNDLE, bundle));
        // Parts of 2 × 4.5 + 1 × 10.25 give a cost of 19.25.
        mechanic.findViewById(R.id.btn_submit).performClick();
        FleetServerRule.await(() -> mechanic.getCurrentFragment() instanceof WorkOrderScheduledFragment);

        // A cleared labour field counts as no labour.
        assertEquals(19.25, mDao.queryForId(101L).getCost(), 0);
        // The failed send leaves the resend column set to 1.
        assertEquals("1", mDao.queryRaw("SELECT resend FROM work_orders WHERE id = ?", "101").getFirstResult()[0]);

        // Restoring the rule's URL lets the next MechanicActivity resend the stored order.
        System.setProperty("fleetserver.url", mFleet.server.getBaseUrl());
        ListView resent = Robolectric.buildActivity(MechanicActivity.class).setup().get().findViewById(R.id.list_workorders);
        FleetServerRule.await(() -> resent.getCount() == 3);
        // The resend posts the order's two parts to the inventory endpoint and its cost to the
        // server's work order, then clears the resend flag.
        JsonObject sent = mFleet.server.getUploads("workorders/inventory").get(0).getAsJsonObject();
        assertEquals(101, sent.get("id").getAsLong());
        assertEquals(2, sent.getAsJsonArray("parts").size());
        assertEquals(19.25, mFleet.server.getData().getAsJsonArray("workOrders").get(0).getAsJsonObject().get("mCost").getAsDouble(), 0);
        assertEquals("0", mDao.queryRaw("SELECT resend FROM work_orders WHERE id = ?", "101").getFirstResult()[0]);
    }

    @Test
    public void theChosenRepairStateAndDatesAreSavedOnSubmit() throws Exception {
        // Sends fail here, yet the chosen state and dates must still be saved locally.
        System.setProperty("fleetserver.url", "http://127.0.0.1:1/");
        new PreferencesHelper(mActivity).setCurrentSignature("c2lnbmVk");
        mActivity.startFragment(WorkOrderScheduledDetailsFragment.create(5));

        // img_progress selects the in-progress repair state.
        mActivity.findViewById(R.id.img_progress).performClick();
        pickDate(R.id.edit_begin_date, 12);
        pickDate(R.id.edit_end_date, 14);
        // The field shows the date as month/day/year, while the stored value uses year-month-day.
        assertEquals("05/14/2024", ((TextView) mActivity.findViewById(R.id.edit_end_date)).getText().toString());
        mActivity.findViewById(R.id.btn_submit).performClick();
        FleetServerRule.await(() -> mActivity.getCurrentFragment() instanceof WorkOrderScheduledFragment);

        WorkOrder saved = mDao.queryForId(5L);
        assertEquals(WorkOrderState.IN_PROGRESS, saved.getState());
        assertEquals("2024-05-12", saved.getBeginDate());
        assertEquals("2024-05-14", saved.getEndDate());
    }

    @Test
    public void withoutAStoredSignatureSubmitAsksForOneAndGoesOnOnceSigned() throws Exception {
        System.setProperty("fleetserver.url", "http://127.0.0.1:1/");
        mActivity.startFragment(WorkOrderScheduledDetailsFragment.create(5));
        ((TextView) mActivity.findViewById(R.id.edit_cost)).setText("42.5");

        // With no stored signature, submit opens the signature dialog, tagged with its class name,
        // and saves nothing yet.
        mActivity.findViewById(R.id.btn_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mActivity.getSupportFragmentManager().findFragmentByTag(DialogSignature.class.getName()) instanceof DialogSignature);
        assertNull(mDao.queryForId(5L).getCost());

        new PreferencesHelper(mActivity).setCurrentSignature("c2lnbmVk");
        // Storing a signature and broadcasting the signature-changed action inside the app's
        // package resumes the held submit, which then saves the typed cost.
        mActivity.sendBroadcast(new Intent("com.app.gorillafleetintelligence.ACTION_SIGNATURE_CHANGED").setPackage(mActivity.getPackageName()));
        FleetServerRule.await(() -> mActivity.getCurrentFragment() instanceof WorkOrderScheduledFragment);
        assertEquals(42.5, mDao.queryForId(5L).getCost(), 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void remoteReceiptsAreDownloadedAFailedOneIsKeptAndTheDetailsPageRemovesThem() throws Exception {
        // NATIVE graphics mode lets a real 60 by 40 PNG be encoded and served as a receipt.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String url = mFleet.server.storeFile("r.png", png.toByteArray());
        String missing = mFleet.server.getBaseUrl() + "files/missing.png";
        // There are three receipts: a local name, a downloadable server address, and an address
        // the server does not have.
        mDao.create(new Gson().fromJson("{\"mId\": 6, \"mUnitType\": \"Vehicle\", \"mVehicle\": {\"mId\": 7},"
                + " \"mRecipeImage\": [\"kept.jpg\", \"" + url + "\", \"" + missing + "\"]}", WorkOrder.class));
        mActivity.startFragment(WorkOrderScheduledDetailsFragment.create(6));
        TextView count = mActivity.findViewById(R.id.imageCount);
        // With three receipts, the counter reads +2.
        FleetServerRule.await(() -> "+2".equals(count.getText().toString()));
        // The downloaded receipt is stored under its local name; a failed download keeps its address for the next opening.
        List<String> stored = mDao.queryForId(6L).getRecipeImage();
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(FilesHelper.getFileByName(mActivity, stored.get(1)).toPath()));
        assertEquals(missing, stored.get(2));

        // The photo area starts the receipt details activity for result, with the receipts in its
        // intent.
        mActivity.findViewById(R.id.lyt_photo).performClick();
        Intent show = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        ReceiptImageDetailsActivity details = Robolectric.buildActivity(ReceiptImageDetailsActivity.class, show).setup().get();
        ListView list = details.findViewById(R.id.list_images);
        // Each removal rebuilds the list, so its rows are repopulated before the first row's
        // remove button is pressed again; two removals leave one receipt.
        for (int removed = 0; removed < 2; removed++) {
            shadowOf(list).populateItems();
            list.getChildAt(0).findViewById(R.id.btn_remove).performClick();
        }
        // Handing the details activity's result to the host passes the shortened list back to the
        // fragment.
        shadowOf(mActivity).receiveResult(show, Activity.RESULT_OK, shadowOf(details).getResultIntent());

        // With one receipt left, the counter hides; deleting that last receipt hides the photo
        // area.
        assertEquals(View.GONE, count.getVisibility());
        mActivity.findViewById(R.id.btn_delete).performClick();
        assertEquals(View.GONE, mActivity.findViewById(R.id.lyt_photo).getVisibility());
    }

    @Test
    public void theInspectionPhotosAreListed() throws Exception {
        Gson gson = new Gson();
        // Inspection 3 on vehicle 7 has two photo names, and work order 6 points to it.
        DatabaseProvider.getInstance().getDao(Inspection.class).create(
                gson.fromJson("{\"mId\": 3, \"mVehicle\": {\"mId\": 7}, \"mFiles\": [\"a.jpg\", \"b.jpg\"]}", Inspection.class));
        mDao.create(gson.fromJson("{\"mId\": 6, \"mInspection\": {\"mId\": 3}, \"mRecipeImage\": []}", WorkOrder.class));
        mActivity.startFragment(WorkOrderScheduledDetailsFragment.create(6));

        mActivity.findViewById(R.id.txt_view_inspect_photoes).performClick();

        assertTrue(mActivity.getCurrentFragment() instanceof ShowImagesFragment);
        // The images fragment lists both inspection photos.
        assertEquals(2, ((ListView) mActivity.findViewById(R.id.list_images)).getCount());
    }

    @Test
    public void theInspectionReportOpensInAPdfViewer() throws Exception {
        mDao.create(new Gson().fromJson("{\"mId\": 6, \"mVehicle\": {\"mId\": 7}, \"mInspectionPdf\": \"report.pdf\","
                + " \"mRecipeImage\": []}", WorkOrder.class));
        mActivity.startFragment(WorkOrderScheduledDetailsFragment.create(6));

        mActivity.findViewById(R.id.txt_view_inspect_report).performClick();

        // The viewer intent is wrapped in the started chooser's EXTRA_INTENT.
        Intent view = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // The PDF is shared through the app's file provider, whose authority is the package name
        // plus .fileprovider.
        assertEquals(mActivity.getPackageName() + ".fileprovider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/report.pdf"));
    }

    /** In a Spanish locale too, the costs keep the point that the total reads back. */
    @Test
    @Config(qualifiers = "es-rES")
    public void pickedPartsAndTypedLabourMakeTheTotal() throws Exception {
        FleetServerRule.syncTheSignIn();
        WorkOrderScheduledDetailsFragment fragment = WorkOrderScheduledDetailsFragment.create(5);
        mActivity.startFragment(fragment);
        mActivity.findViewById(R.id.btn_add_part).performClick();
        // The add-part button starts ShowPartsActivity for result, carrying a parts bundle.
        Intent request = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(ShowPartsActivity.class.getName(), request.getComponent().getClassName());

        Bundle bundle = request.getBundleExtra(WorkOrderScheduledDetailsFragment.PART_LIST_BUNDLE);
        ArrayList<PartDetails> parts = new ArrayList<>();
        parts.add(new PartDetails(1L, "Filter", 2, 4.5));
        parts.add(new PartDetails(2L, "Belt", 1, 10.25));
        // The request's own bundle is filled and returned, as the picker would do.
        bundle.putSerializable(WorkOrderScheduledDetailsFragment.PART_LIST, parts);
        fragment.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra(WorkOrderScheduledDetailsFragment.PART_LIST_BUNDLE, bundle));
        ((TextView) mActivity.findViewById(R.id.edit_labour_cost)).setText("7.5");

        assertEquals("Filter,Belt", ((TextView) mActivity.findViewById(R.id.part_names)).getText().toString());
        // The parts cost is 2 × 4.5 + 1 × 10.25 = 19.25, and adding labour of 7.5 makes the total
        // 26.75.
        assertEquals("19.25", ((TextView) mActivity.findViewById(R.id.edit_parts_cost)).getText().toString());
        assertEquals("26.75", ((TextView) mActivity.findViewById(R.id.edit_cost)).getText().toString());
    }

    @Test
    public void leavingSendsTheWorkOrdersPartsToTheInventory() throws Exception {
        PartDetails part = new PartDetails(4L, "Filter", 2, 4.5);
        // The part is stored linked to work order 5, so it is what the inventory send carries.
        part.setWorkorder(mDao.queryForId(5L));
        DatabaseProvider.getInstance().getPartsDao().create(part);
        mActivity.startFragment(WorkOrderScheduledDetailsFragment.create(5));

        // Leaving the fragment sends its parts to the inventory endpoint; the test waits for
        // exactly one upload.
        mActivity.onBackPressed();
        FleetServerRule.await(() -> mFleet.server.getUploads("workorders/inventory").size() == 1);

        JsonObject sent = mFleet.server.getUploads("workorders/inventory").get(0).getAsJsonObject();
        assertEquals(5, sent.get("id").getAsLong());
        assertEquals(2, sent.getAsJsonArray("parts").get(0).getAsJsonObject().get("quantity").getAsInt());
    }

    /**
     * Opens the date picker on the given field, sets the day in month index 4 (DatePicker counts
     * months from zero) and confirms; idling lets the chosen date reach the field.
     */
    private void pickDate(int field, int day) {
        mActivity.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, 4, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
