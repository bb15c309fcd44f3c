package com.syrabex.gorillatracks.mechanicscreens.workorders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.app.gorillasafety.R;
import com.syrabex.gorillatrack.model.database.PartDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import fleetserver.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class ShowPartsActivityTest {

    @Test
    public void theInventoryIsListedAndTheTypedQuantitiesAreHandedBack() throws Exception {
        FleetServer server = new FleetServer(FleetServer.DATA_FILE, 0);
        System.setProperty("fleetserver.url", server.getBaseUrl());
        RuntimeEnvironment.getApplication().getSharedPreferences("com.app.gorillafleetintelligence.CREDENTIALS", Context.MODE_PRIVATE)
                .edit().putString("KEY_AUTH_TOKEN", "stand-in-driver-token").commit();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowPartsActivity.class)
                    .putExtra(WorkOrderScheduledDetailsFragment.PART_LIST_BUNDLE, new Bundle());
            ShowPartsActivity activity = Robolectric.buildActivity(ShowPartsActivity.class, intent).setup().get();
            ViewGroup rows = activity.findViewById(R.id.lyt_parts);
            for (int i = 0; i < 500 && rows.getChildCount() == 0; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(2, rows.getChildCount());

            ((EditText) rows.getChildAt(1).findViewById(R.id.edit_part_quantity)).setText("3");
            activity.findViewById(R.id.btn_done).performClick();

            ShadowActivity shadow = shadowOf(activity);
            assertEquals(Activity.RESULT_OK, shadow.getResultCode());
            List<PartDetails> parts = (List<PartDetails>) shadow.getResultIntent()
                    .getBundleExtra(WorkOrderScheduledDetailsFragment.PART_LIST_BUNDLE).getSerializable(WorkOrderScheduledDetailsFragment.PART_LIST);
            assertEquals(1, parts.size());
            assertEquals("Headlight bulb", parts.get(0).getPartName());
            assertEquals(3, parts.get(0).getPartQuantity());
            assertEquals(9.75, parts.get(0).getPartPrice(), 0);
        } finally {
            server.stop();
            System.clearProperty("fleetserver.url");
        }
    }
}
