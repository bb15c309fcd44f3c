package com.syrabex.gorillatracks.mechanicscreens.workorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.app.gorillasafety.R;
import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.syrabex.gorillatrack.model.database.PartDetails;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatracks.ContentFragmentHolderTest;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WorkOrderScheduledDetailsFragmentTest {
    private ContentFragmentHolderTest.HostActivity mActivity;
    private Dao<WorkOrder, Long> mDao;

    @Before
    public void setUp() throws Exception {
        Gson gson = new Gson();
        DatabaseProvider.getInstance().getVehicleDao().create(gson.fromJson("{\"mId\": 7, \"mName\": \"Truck 7\"}", Vehicle.class));
        mDao = DatabaseProvider.getInstance().getWorkOrderDao();
        mDao.create(gson.fromJson("{\"mId\": 5, \"mUnitType\": \"Vehicle\", \"mVehicle\": {\"mId\": 7},"
                + " \"mCreateDate\": \"2024-05-10\", \"mRecipeImage\": []}", WorkOrder.class));
        mActivity = Robolectric.buildActivity(ContentFragmentHolderTest.HostActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("fleetserver.url");
    }

    @Test
    public void submitIsRefusedForABeginDateBeforeTheReportDate() throws Exception {
        WorkOrder workOrder = mDao.queryForId(5L);
        workOrder.setBeginDate("2024-05-09");
        mDao.update(workOrder);
        mActivity.startFragment(WorkOrderScheduledDetailsFragment.create(5));

        mActivity.findViewById(R.id.btn_submit).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mActivity.getString(R.string.workorder_dialog_bad_date_title),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(null, mDao.queryForId(5L).getCost());
    }

    @Test
    public void aFailedSendMarksTheWorkOrderForResending() throws Exception {
        System.setProperty("fleetserver.url", "http://127.0.0.1:1/");
        new PreferencesHelper(mActivity).setCurrentSignature("c2lnbmVk");
        mActivity.startFragment(WorkOrderScheduledDetailsFragment.create(5));
        ((TextView) mActivity.findViewById(R.id.edit_cost)).setText("42.5");

        mActivity.findViewById(R.id.btn_submit).performClick();
        for (int i = 0; i < 500 && !(mActivity.getCurrentFragment() instanceof WorkOrderScheduledFragment); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(mActivity.getCurrentFragment() instanceof WorkOrderScheduledFragment);
        assertEquals(42.5, mDao.queryForId(5L).getCost(), 0);
        assertEquals("1", mDao.queryRaw("SELECT resend FROM work_orders WHERE id = ?", "5").getFirstResult()[0]);
    }

    @Test
    public void pickedPartsAndTypedLabourMakeTheTotal() {
        new PreferencesHelper(mActivity).setPartsInventoryEnabled(true);
        WorkOrderScheduledDetailsFragment fragment = WorkOrderScheduledDetailsFragment.create(5);
        mActivity.startFragment(fragment);
        mActivity.findViewById(R.id.btn_add_part).performClick();
        Intent request = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(ShowPartsActivity.class.getName(), request.getComponent().getClassName());

        Bundle bundle = request.getBundleExtra(WorkOrderScheduledDetailsFragment.PART_LIST_BUNDLE);
        ArrayList<PartDetails> parts = new ArrayList<>();
        parts.add(new PartDetails(1L, "Filter", 2, 4.5));
        parts.add(new PartDetails(2L, "Belt", 1, 10.25));
        bundle.putSerializable(WorkOrderScheduledDetailsFragment.PART_LIST, parts);
        fragment.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra(WorkOrderScheduledDetailsFragment.PART_LIST_BUNDLE, bundle));
        ((TextView) mActivity.findViewById(R.id.edit_labour_cost)).setText("7.5");

        assertEquals("Filter,Belt", ((TextView) mActivity.findViewById(R.id.part_names)).getText().toString());
        assertEquals("19.25", ((TextView) mActivity.findViewById(R.id.edit_parts_cost)).getText().toString());
        assertEquals("26.75", ((TextView) mActivity.findViewById(R.id.edit_cost)).getText().toString());
    }
}
