/*
 * Wraps one blocking send of a stored work order as an Observable that emits a single true or
 * false. Subscribing reads the work order from the database and uploads its receipts if asked. It
 * then sends the work order and then the given parts, stopping at the first call the server
 * rejects. The caller decides what to store from the result; the task only reads the database.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders.tasks;

import android.content.Context;
import android.util.Log;

import com.syrabex.gorillatrack.model.database.PartDetails;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatrack.model.network.InventoryItem;
import com.syrabex.gorillatrack.model.network.WorkOrderInventory;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.RetrofitMultipartHelper;
import com.syrabex.gorillatracks.services.network.WorkOrderService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import okhttp3.MultipartBody;

/**
 * Sends a stored work order to the fleet server: its receipts when they changed, the work order
 * and its parts. Emits whether the server took all of it, then completes.
 */
public class UpdateWorkOrderTask implements ObservableOnSubscribe<Boolean> {
    private final long mWorkOrderId;
    private final boolean mReceiptsChanged;
    private final Context mContext;
    private final ArrayList<PartDetails> mParts;

    private UpdateWorkOrderTask(long workOrderId, boolean receiptsChanged, Context context, ArrayList<PartDetails> parts) {
        mWorkOrderId = workOrderId;
        mReceiptsChanged = receiptsChanged;
        // Only the application context is kept, so a running send does not hold an activity.
        mContext = context.getApplicationContext();
        mParts = parts;
    }

    public static Observable<Boolean> createTask(long workOrderId, boolean receiptsChanged, Context context, ArrayList<PartDetails> parts) {
        return Observable.create(new UpdateWorkOrderTask(workOrderId, receiptsChanged, context, parts));
    }

    @Override
    public void subscribe(ObservableEmitter<Boolean> emitter) {
        // Stays false on any rejected call or caught exception, so the caller sees one result
        // either way.
        boolean sent = false;
        try {
            WorkOrder workOrder = DatabaseProvider.getInstance().getWorkOrderDao().queryForId(mWorkOrderId);
            // The server's copy is never one to send again; the stored mark stays until this send succeeds.
            workOrder.setResend(false);
            NetworkProvider provider = NetworkProvider.getProvider();
            WorkOrderService service = provider.getWorkOrderService();
            // There is no upload when the receipts did not change or none are listed.
            MultipartBody.Part[] receipts = mReceiptsChanged ? getReceiptParts(workOrder) : new MultipartBody.Part[0];
            // The && chain stops at the first failed step: a rejected receipt upload skips both
            // the work order and the parts.
            sent = (receipts.length == 0 || provider.executeCallAndReturnResponse(
                    service.uploadReceipts(mWorkOrderId, receipts)).isSuccessful())
                    && provider.executeCallAndReturnResponse(service.updateWorkOrder(mWorkOrderId, workOrder)).isSuccessful()
                    && provider.executeCallAndReturnResponse(service.saveInventoryParts(getInventory())).isSuccessful();
        } catch (SQLException | IOException e) {
            Log.e("UpdateWorkOrderTask", "Work order " + mWorkOrderId + " not sent", e);
        }
        // Exactly one value is emitted before completion, which is what a blockingFirst caller
        // waits for.
        emitter.onNext(sent);
        emitter.onComplete();
    }

    private MultipartBody.Part[] getReceiptParts(WorkOrder workOrder) {
        List<MultipartBody.Part> parts = new ArrayList<>();
        if (workOrder.getRecipeImage() != null) {
            for (String fileName : workOrder.getRecipeImage()) {
                // Each receipt file becomes a multipart part named "file" with type image/jpeg.
                parts.add(RetrofitMultipartHelper.prepareFilePart("file", FilesHelper.getFileByName(mContext, fileName), "image/jpeg"));
            }
        }
        return parts.toArray(new MultipartBody.Part[0]);
    }

    private WorkOrderInventory getInventory() {
        WorkOrderInventory inventory = new WorkOrderInventory();
        inventory.setId(mWorkOrderId);
        List<InventoryItem> items = new ArrayList<>();
        // The parts passed in are sent, not any stored on the work order; an empty list sends an
        // inventory with no items.
        for (PartDetails part : mParts) {
            items.add(new InventoryItem(part.getPartId(), part.getPartQuantity(), part.getPartName(), part.getPartPrice()));
        }
        inventory.setParts(items);
        return inventory;
    }
}
