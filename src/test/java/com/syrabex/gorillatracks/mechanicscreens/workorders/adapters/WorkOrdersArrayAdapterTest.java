/*
 * Checks how the work order list adapter fills its rows, using one trailer order and one vehicle
 * order inserted by raw SQL. The trailer row view is passed back as convertView for the second
 * item, so every field must be rewritten rather than left over from the trailer row.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders.adapters;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.app.gorillasafety.R;
import com.j256.ormlite.dao.Dao;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkOrdersArrayAdapterTest {

    @Test
    public void rowsShowTrailerAndVehicle() throws Exception {
        DatabaseProvider db = DatabaseProvider.getInstance();
        // The raw inserts set only the columns these rows need; the vehicle's type is stored as
        // the enum name.
        db.getVehicleDao().executeRaw("INSERT INTO vehicles (id, name, type, hardwareDeviceKey) VALUES (?, ?, ?, 0)",
                "7", "Truck 7", "Passenger");
        db.getVehicleDao().executeRaw("INSERT INTO trailers (id, name) VALUES (?, ?)", "3", "Trailer 3");
        Dao<WorkOrder, Long> dao = db.getWorkOrderDao();
        dao.executeRaw("INSERT INTO work_orders (id, unitType, idTrailer, serviceType, resend) VALUES (?, ?, ?, ?, 0)",
                "1", "Trailer", "3", "REPAIR");
        // The unit type is lower case here, yet the row still shows the vehicle's name.
        dao.executeRaw("INSERT INTO work_orders (id, unitType, idVehicle, resend) VALUES (?, ?, ?, 0)",
                "2", "vehicle", "7");

        WorkOrdersArrayAdapter adapter = new WorkOrdersArrayAdapter(RuntimeEnvironment.getApplication(),
                R.layout.listitem_mechanics_listview);
        adapter.add(dao.queryForId(1L));
        adapter.add(dao.queryForId(2L));

        View trailerRow = adapter.getView(0, null, null);
        assertEquals("Trailer 3", text(trailerRow, R.id.txt_unit_id));
        assertEquals("Trailer", text(trailerRow, R.id.txt_vehicle_type));
        // The stored REPAIR service type shows as Repair; an order with no service type shows a
        // dash.
        assertEquals("Repair", text(trailerRow, R.id.txt_service_type));

        View vehicleRow = adapter.getView(1, trailerRow, null);
        assertEquals("Truck 7", text(vehicleRow, R.id.txt_unit_id));
        // The Passenger type shows as Passenger-carrying.
        assertEquals("Passenger-carrying", text(vehicleRow, R.id.txt_vehicle_type));
        assertEquals("-", text(vehicleRow, R.id.txt_service_type));
    }

    /**
     * Reads the text of the view with the given id inside a row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
