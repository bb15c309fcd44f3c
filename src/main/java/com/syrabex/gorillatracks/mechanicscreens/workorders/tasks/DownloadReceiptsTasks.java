/*
 * Wraps a receipt-download job as an RxJava Observable: createTask builds it, and each
 * subscription calls subscribe, which runs downloadReceipts. That method swaps each downloadable
 * entry of the image list for a local file name at the same index, sets the list on the work order
 * and updates it through the work-order DAO. Everything runs synchronously on the subscribing
 * thread.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders.tasks;

import android.content.Context;

import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.utils.SyncDataUtils;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Emits a single true after the receipt list of the work order is rewritten to local files and
 * saved, or the save's error.
 */
public class DownloadReceiptsTasks implements ObservableOnSubscribe<Boolean> {
    private final WorkOrder mWorkOrder ;
    /**
     * The caller's list, edited in place, so the caller sees the swapped names.
     */
    private final ArrayList<String> mImages;
    private final Context mContext;
    private Emitter<? super Boolean> mEmitter;

    public DownloadReceiptsTasks(WorkOrder workOrder, ArrayList<String> images, Context context){
        mImages = images;
        mWorkOrder = workOrder;
        mContext = context;
   }

    public static Observable<Boolean> createTask(WorkOrder workOrder, ArrayList<String> images, Context context){
        return Observable.create(new DownloadReceiptsTasks(workOrder, images, context));
    }

    @Override
    public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
        downloadReceipts(e);
    }

    private void downloadReceipts(Emitter<? super Boolean> emitter) {
        String image;

        // Replace remote image URLs with the downloaded local files
        for(int i = 0, count = mImages.size(); i < count; i++){
            image = mImages.get(i);
            // Matches "http" anywhere, so both http and https entries qualify.
            if(image.contains("http")){
                String fileName = SyncDataUtils.downloaImage(mContext, image);
                // Null means no file; the entry keeps its URL and is saved that way.
                if (fileName == null)
                    continue;
                FilesHelper.saveThumb(mContext, fileName);
                mImages.remove(i);
                mImages.add(i, fileName);
            }
        }

        mWorkOrder.setRecipeImage(mImages);

        // A failed update is reported as an error instead of true.
        try {
            DatabaseProvider.getInstance().getWorkOrderDao().update(mWorkOrder);
        } catch (SQLException e) {
            e.printStackTrace();
            emitter.onError(e);
            return;
        }
        // Sent only after the update succeeds.
        emitter.onNext(true);
        emitter.onComplete();
    }
}
