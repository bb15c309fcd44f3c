/*
 * Reads one daily log by the id in its arguments and writes its date as the first line. It then
 * writes one line per entry of that log. All reads go through DatabaseProvider's DAOs on the
 * calling thread when the view is created.
 */
package com.syrabex.gorillatracks.driverscreens.dailylogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.app.gorillasafety.R;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatracks.PlainContentFragment;
import com.syrabex.gorillatracks.helpers.DrivingFragmentHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.sql.SQLException;

/** The date of the daily log it is given and its entries in time order: time, state, location and note. */
public class DailyLogEditFragment extends PlainContentFragment {

    private static final String ARG_LOG_ID = "logId";

    public DailyLogEditFragment() {
        super(R.string.fragment_daily_log_edit_title, 0);
    }

    /**
     * dailyLogId is unboxed by putLong, so a null id throws NullPointerException here.
     */
    public static DailyLogEditFragment create(Long dailyLogId) {
        DailyLogEditFragment fragment = new DailyLogEditFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_LOG_ID, dailyLogId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getLong returns 0 when the key is missing.
        long id = requireArguments().getLong(ARG_LOG_ID);
        // Titles are indexed by DriverState ordinal, so this array must list the states in the
        // enum's declaration order.
        String[] states = getResources().getStringArray(R.array.driver_state_titles);
        try {
            DailyLog log = DatabaseProvider.getInstance().getDailyLogDao().queryForId(id);
            addLine(DateFormatter.getDateFormatForTextView(DateFormatter.getDateFromDateStr(log.getDate())));
            // Entries sharing a start time are ordered by ascending id, so their order is stable
            // between openings.
            for (DailyLogEntry entry : DatabaseProvider.getInstance().getDao(DailyLogEntry.class).queryBuilder()
                    .orderBy("startTime", true).orderBy("id", true).where().eq("idDailyLog", id).query()) {
                StringBuilder line = new StringBuilder(DrivingFragmentHelper.format(entry.getStartTime()))
                        .append("  ").append(states[entry.getState().ordinal()]);
                // Location, then note, each skipped when null or empty; an entry with no location
                // and the note "Fuel" gives "<time>  <state>  Fuel".
                for (String text : new String[]{entry.getLocation(), entry.getNote()}) {
                    if (!TextUtils.isEmpty(text)) line.append("  ").append(text);
                }
                addLine(line);
            }
        } catch (SQLException e) {
            // A failed query is only logged; lines already added stay on screen.
            ConnectionLog.e("DailyLogEdit", "Can't read the log " + id + ": " + e.getMessage());
        }
    }
}
