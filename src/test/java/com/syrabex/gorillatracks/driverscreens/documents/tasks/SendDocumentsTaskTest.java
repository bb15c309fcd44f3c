/*
 * Checks that SendDocumentsTask marks a document sent only once the fleet test server accepts it.
 * With a rejected token the task ends in an error and the row stays unsent; with the server's
 * token it completes, the server holds the upload and no unsent row is left.
 */
package com.syrabex.gorillatracks.driverscreens.documents.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.syrabex.gorillatrack.model.database.EldDocument;
import com.syrabex.gorillatracks.FleetServerRule;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SendDocumentsTaskTest {

    @Rule
    public final FleetServerRule mFleet = new FleetServerRule();

    /**
     * Replaces only the auth token in the credentials preferences the rule filled, leaving the
     * user id as it was.
     */
    private static void setToken(Context context, String token) {
        context.getSharedPreferences("com.app.gorillafleetintelligence.CREDENTIALS", Context.MODE_PRIVATE).edit()
                .putString("KEY_AUTH_TOKEN", token).commit();
    }

    @Test
    public void aDocumentIsMarkedSentOnlyOnceTheServerHoldsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Dao<EldDocument, Long> dao = DatabaseProvider.getInstance().getEldDocumentDao();
        // Gson fills the field by its name, so the document is created with only its owner id set.
        dao.create(new Gson().fromJson("{\"mIdOwner\": 1}", EldDocument.class));

        setToken(context, "revoked");
        // ignoreElements().blockingGet() returns the error the task ended with, or null when it
        // completed, so non-null here means the upload failed.
        assertNotNull(SendDocumentsTask.create(dao.queryForEq("send", false), context).ignoreElements().blockingGet());
        assertEquals(1, dao.queryForEq("send", false).size());

        setToken(context, "stand-in-driver-token");
        assertNull(SendDocumentsTask.create(dao.queryForEq("send", false), context).ignoreElements().blockingGet());
        assertEquals(1L, mFleet.server.getUploads("documents").get(0).getAsJsonObject().get("mIdOwner").getAsLong());
        assertTrue(dao.queryForEq("send", false).isEmpty());
    }
}
