/*
 * Checks the parts picker, which is started with an empty parts bundle and lists the inventory
 * served by the fleet server rule. After a quantity is typed in the second row and done is
 * pressed, the test reads the result code and the serialized part list inside the result bundle.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;

import com.syrabex.gorillatracks.FleetServerRule;
import com.app.gorillasafety.R;
import com.syrabex.gorillatrack.model.database.PartDetails;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShowPartsActivityTest {

    @Rule
    public final FleetServerRule mFleet = new FleetServerRule();

    @Test
    public void theInventoryIsListedAndTheTypedQuantitiesAreHandedBack() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowPartsActivity.class)
                .putExtra(WorkOrderScheduledDetailsFragment.PART_LIST_BUNDLE, new Bundle());
        ShowPartsActivity activity = Robolectric.buildActivity(ShowPartsActivity.class, intent).setup().get();
        ViewGroup rows = activity.findViewById(R.id.lyt_parts);
        // The rows are filled by an asynchronous load, so the test waits for two children before
        // typing.
        FleetServerRule.await(() -> rows.getChildCount() == 2);

        ((EditText) rows.getChildAt(1).findViewById(R.id.edit_part_quantity)).setText("3");
        activity.findViewById(R.id.btn_done).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        List<PartDetails> parts = (List<PartDetails>) shadow.getResultIntent()
                .getBundleExtra(WorkOrderScheduledDetailsFragment.PART_LIST_BUNDLE).getSerializable(WorkOrderScheduledDetailsFragment.PART_LIST);
        // Only one part comes back, carrying the typed quantity of 3 along with the name and unit
        // price listed for it.
        assertEquals(1, parts.size());
        assertEquals("Headlight bulb", parts.get(0).getPartName());
        assertEquals(3, parts.get(0).getPartQuantity());
        assertEquals(9.75, parts.get(0).getPartPrice(), 0);
    }
}
