package com.syrabex.gorillatracks.mechanicscreens.workorders.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatracks.FleetServerRule;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadReceiptsTasksTest {

    @Rule
    public final FleetServerRule mFleet = new FleetServerRule();

    @Test
    public void remoteReceiptsAreDownloadedAndTheWorkOrderKeepsTheLocalNames() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String url = mFleet.server.storeFile("receipt.png", png.toByteArray());
        // Work orders come from the server, which gives their ids.
        WorkOrder workOrder = new Gson().fromJson("{\"mId\": 7}", WorkOrder.class);
        DatabaseProvider.getInstance().getWorkOrderDao().create(workOrder);
        String missing = mFleet.server.getBaseUrl() + "files/missing.png";
        ArrayList<String> receipts = new ArrayList<>(Arrays.asList("kept.jpg", url, missing));

        assertTrue(DownloadReceiptsTasks.createTask(workOrder, receipts, context).blockingFirst());

        assertEquals("kept.jpg", receipts.get(0));
        assertFalse(receipts.get(1).contains("http"));
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(FilesHelper.getFileByName(context, receipts.get(1)).toPath()));
        // A failed download keeps the address for the next opening.
        assertEquals(missing, receipts.get(2));
        assertTrue(new File(FilesHelper.getImageThumb(context, receipts.get(1)).getPath()).length() > 0);
        assertEquals(receipts, DatabaseProvider.getInstance().getWorkOrderDao().queryForId(workOrder.getId()).getRecipeImage());
    }
}
