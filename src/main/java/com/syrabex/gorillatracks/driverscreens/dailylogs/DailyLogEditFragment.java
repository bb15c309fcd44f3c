package com.syrabex.gorillatracks.driverscreens.dailylogs;

import android.os.Bundle;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.driverscreens.driving.TitleScreen;

public class DailyLogEditFragment extends TitleScreen {

    private static final String ARG_LOG_ID = "logId";

    public static DailyLogEditFragment create(Long dailyLogId) {
        DailyLogEditFragment fragment = new DailyLogEditFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_LOG_ID, dailyLogId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTitle() {
        return R.string.fragment_daily_log_edit_title;
    }
}
