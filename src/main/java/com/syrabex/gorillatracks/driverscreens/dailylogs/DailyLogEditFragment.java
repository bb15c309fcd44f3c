package com.syrabex.gorillatracks.driverscreens.dailylogs;

import android.os.Bundle;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.PlainContentFragment;

public class DailyLogEditFragment extends PlainContentFragment {

    private static final String ARG_LOG_ID = "logId";

    public DailyLogEditFragment() {
        super(R.string.fragment_daily_log_edit_title, 0);
    }

    public static DailyLogEditFragment create(Long dailyLogId) {
        DailyLogEditFragment fragment = new DailyLogEditFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_LOG_ID, dailyLogId);
        fragment.setArguments(args);
        return fragment;
    }
}
