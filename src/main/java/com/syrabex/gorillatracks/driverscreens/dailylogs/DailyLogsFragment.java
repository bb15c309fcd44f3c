package com.syrabex.gorillatracks.driverscreens.dailylogs;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.PlainContentFragment;

public class DailyLogsFragment extends PlainContentFragment {

    public DailyLogsFragment() {
        super(R.string.menu_daily_logs, R.id.menu_daily_logs);
    }

    public static ContentFragment getDailyLogsFragment() {
        return new DailyLogsFragment();
    }
}
