/*
 * Fills a plain content screen with one line per unidentified-driver record from the server. Once
 * the view exists, it subscribes to the fetch task through addSubscription. Each JSON element is
 * parsed as EldBatchData and becomes a line of date, time and odometer through the
 * unidentified_record format string. A fetch error is only logged, so the screen keeps whatever
 * lines it already had.
 */
package com.syrabex.gorillatracks.unidentifieddriver;

import android.os.Bundle;
import android.view.View;

import com.app.gorillasafety.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.syrabex.gorillatracks.PlainContentFragment;
import com.syrabex.hodinv.eldlib.application.EldBatchData;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import io.reactivex.observers.ResourceObserver;

/** The vehicle's unidentified-driving records that the fleet server holds: date, time (UTC) and odometer of each. */
public class UnIdentifiedLogsFragment extends PlainContentFragment {

    public UnIdentifiedLogsFragment() {
        // The title string and the menu item id go to the parent, which ties this screen to that
        // menu entry.
        super(R.string.menu_unidentified_logs, R.id.menu_unidentified_logs);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The subscription is made on each onViewCreated, so a recreated view fetches the records
        // again rather than reusing earlier ones.
        addSubscription(UnIdentifiedDriverTask.createTask(requireContext(), UnIdentifiedDriverTask.UdTask.FETCH_UD_LOG_FROM_SERVER),
                new ResourceObserver<JsonArray>() {
                    @Override
                    public void onNext(JsonArray records) {
                        for (JsonElement element : records) {
                            // Each element is parsed on its own with a fresh Gson; a field absent
                            // from the JSON keeps EldBatchData's default value in that line.
                            EldBatchData record = new Gson().fromJson(element, EldBatchData.class);
                            addLine(getString(R.string.unidentified_record, record.getDate(), record.getTime(), record.getOdometer()));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // No retry and no message on screen; only the connection log records the
                        // failure.
                        ConnectionLog.d("UNIDENTIFIED", "error" + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
