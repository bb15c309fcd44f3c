/*
 * Lists the daily logs of the user RulesHolder reports as current, each line built by text. A tap
 * on a line calls sign with that log and its TextView. sign stores the signed flag through the
 * daily-log DAO and rewrites the line. With no stored signature it opens DialogSignature instead.
 */
package com.syrabex.gorillatracks.driverscreens.dailylogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.app.gorillasafety.R;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.PlainContentFragment;
import com.syrabex.gorillatracks.driverscreens.setuprules.dialogs.DialogSignature;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.sql.SQLException;

/**
 * The current driver's daily logs, newest first, each with whether it is signed. A tap on an
 * unsigned one signs it with the stored signature; without one, the signature dialog opens.
 */
public class DailyLogsFragment extends PlainContentFragment {

    public DailyLogsFragment() {
        super(R.string.menu_daily_logs, R.id.menu_daily_logs);
    }

    /**
     * Returns the screen typed as ContentFragment for callers that hold any content fragment.
     */
    public static ContentFragment getDailyLogsFragment() {
        return new DailyLogsFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // orderBy with false sorts by date descending, and where keeps only rows of the
            // current driver id.
            for (DailyLog log : DatabaseProvider.getInstance().getDailyLogDao().queryBuilder().orderBy("date", false)
                    .where().eq("idDriver", RulesHolder.getInstance().getCurrentUserId()).query()) {
                TextView line = addLine(text(log));
                // The listener captures this row's log and TextView, so a successful sign
                // refreshes only this line.
                line.setOnClickListener(v -> sign(log, line));
            }
        } catch (SQLException e) {
            ConnectionLog.e("DailyLogs", "Can't read the daily logs: " + e.getMessage());
        }
    }

    private String text(DailyLog log) {
        String date = DateFormatter.getDateFormatForTextView(DateFormatter.getDateFromDateStr(log.getDate()));
        // The formatted date fills a signed or an unsigned string template depending on the log's
        // flag.
        return getString(log.isSigned() ? R.string.daily_log_signed : R.string.daily_log_not_signed, date);
    }

    private void sign(DailyLog log, TextView line) {
        // Already signed logs ignore taps.
        if (log.isSigned()) {
            return;
        }
        // Without a stored signature only the dialog opens; the log stays unsigned and needs
        // another tap.
        if (TextUtils.isEmpty(new PreferencesHelper(requireContext()).getCurrentSignature())) {
            new DialogSignature().show(getParentFragmentManager(), DialogSignature.class.getName());
            return;
        }
        log.setSigned(true);
        try {
            DatabaseProvider.getInstance().getDailyLogDao().update(log);
            // The line is rewritten only after the database update returns without an exception.
            line.setText(text(log));
        } catch (SQLException e) {
            ConnectionLog.e("DailyLogs", "Can't sign the log of " + log.getDate() + ": " + e.getMessage());
        }
    }
}
