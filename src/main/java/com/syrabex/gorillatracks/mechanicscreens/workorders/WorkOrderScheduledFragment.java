/*
 * Builds the scheduled work order list in a background load. The load first sends again the work
 * orders marked resend, then fetches the server's list into the database. It then reads back the
 * stored ones that are not completed, and these replace the adapter's contents. Work orders still
 * unsent keep their stored copy over the server's, and a network failure falls back to what is
 * stored. Tapping a row opens its details.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.app.gorillasafety.R;
import com.j256.ormlite.dao.Dao;
import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.PartDetails;
import com.syrabex.gorillatrack.model.database.Trailer;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatrack.model.database.WorkOrderState;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.mechanicscreens.workorders.adapters.WorkOrdersArrayAdapter;
import com.syrabex.gorillatracks.mechanicscreens.workorders.tasks.UpdateWorkOrderTask;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.NetworkProvider;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.observers.ResourceObserver;
import retrofit2.Response;

/**
 * The scheduled work orders of the mechanic's company. They are fetched from the fleet server into
 * the database, and the open ones stored there are listed, also when offline. Work orders whose
 * sending failed are sent first.
 */
public class WorkOrderScheduledFragment extends ContentFragment {
    private WorkOrdersArrayAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_workorder_scheduled, container, false);
        mAdapter = new WorkOrdersArrayAdapter(getActivity(), R.layout.listitem_mechanics_listview);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the work order's id is handed to the details screen.
                startFragmentWithStacking(WorkOrderScheduledDetailsFragment.create(mAdapter.getItem(position).getId()));
            }
        });
        showProgress();
        // The application context is captured for the background load, so the load does not keep
        // the activity alive.
        Context context = requireActivity().getApplicationContext();
        addSubscription(Observable.fromCallable(() -> loadWorkOrders(context)), new ResourceObserver<List<WorkOrder>>() {
            @Override
            public void onNext(List<WorkOrder> workOrders) {
                // Each emitted list replaces the shown rows instead of adding to them.
                mAdapter.clear();
                mAdapter.addAll(workOrders);
            }

            @Override
            public void onError(Throwable e) {
                hideProgress();
                // Errors not caught in loadWorkOrders, such as database errors, end here and also
                // stop the progress display.
                handleError(e, null);
            }

            @Override
            public void onComplete() {
                hideProgress();
            }
        });
        return listView;
    }

    private List<WorkOrder> loadWorkOrders(Context context) throws Exception {
        DatabaseProvider db = DatabaseProvider.getInstance();
        Dao<WorkOrder, Long> dao = db.getWorkOrderDao();
        // Resending runs before the fetch, so a work order sent now takes the server's copy, while
        // the ids still unsent are skipped below.
        List<Long> unsent = resendWorkOrders(dao, context);
        try {
            Response<List<WorkOrder>> response = NetworkProvider.getProvider().executeCallAndReturnResponse(
                    NetworkProvider.getProvider().getWorkOrderService().getScheduledWorkOrders());
            // A failed or empty response stores nothing, and the stored list is still returned.
            if (response.isSuccessful() && response.body() != null) {
                Dao<Trailer, Long> trailerDao = db.getDao(Trailer.class);
                Dao<Inspection, Long> inspectionDao = db.getDao(Inspection.class);
                for (WorkOrder workOrder : response.body()) {
                    if (unsent.contains(workOrder.getId()))
                        continue;
                    // The work order names its vehicle by a few fields only; a stored vehicle
                    // (the driver's own, say) keeps all of its own.
                    if (workOrder.getVehicle() != null)
                        db.getVehicleDao().createIfNotExists(workOrder.getVehicle());
                    // Trailers and inspections, unlike vehicles, are overwritten with the server's
                    // copy.
                    if (workOrder.getTrailer() != null)
                        trailerDao.createOrUpdate(workOrder.getTrailer());
                    if (workOrder.getInspection() != null)
                        inspectionDao.createOrUpdate(workOrder.getInspection());
                    dao.createOrUpdate(workOrder);
                }
            }
        } catch (IOException e) {
            // Only network errors fall back to the stored list; a database error propagates to
            // onError.
            Log.w("WorkOrderScheduledFragment", "Work orders not fetched, the stored ones are shown", e);
        }
        // In SQL, "state <> COMPLETED" is not true when state is NULL, so the isNull branch is
        // needed to list work orders with no state; completed ones fetched above stay stored but
        // unlisted.
        return dao.queryBuilder().where().ne("state", WorkOrderState.COMPLETED).or().isNull("state").query();
    }

    /**
     * Sends again each work order the details screen failed to send (marked resend). Returns the
     * ids of those still not sent: their stored copy is kept over the server's.
     */
    private List<Long> resendWorkOrders(Dao<WorkOrder, Long> dao, Context context) throws SQLException {
        List<Long> unsent = new ArrayList<>();
        for (WorkOrder workOrder : dao.queryForEq("resend", true)) {
            // The parts are copied into a new ArrayList, the type the task takes, and an absent
            // list becomes an empty one.
            ArrayList<PartDetails> parts = workOrder.getParts() == null ? new ArrayList<>() : new ArrayList<>(workOrder.getParts());
            // Receipts are always flagged as changed here, so any stored receipts are uploaded
            // again; blockingFirst waits for the task's single true or false.
            if (UpdateWorkOrderTask.createTask(workOrder.getId(), true, context, parts).blockingFirst()) {
                // The task does not write the database, so the cleared mark is saved here.
                workOrder.setResend(false);
                dao.update(workOrder);
            } else {
                unsent.add(workOrder.getId());
            }
        }
        return unsent;
    }

    @Override
    public int getTitle() {
        return R.string.workorders_scheduled_title;
    }
}
