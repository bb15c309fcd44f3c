package com.syrabex.gorillatracks.unidentifieddriver;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.PlainContentFragment;

public class UnIdentifiedLogsFragment extends PlainContentFragment {

    public UnIdentifiedLogsFragment() {
        super(R.string.menu_unidentified_logs, R.id.menu_unidentified_logs);
    }
}
