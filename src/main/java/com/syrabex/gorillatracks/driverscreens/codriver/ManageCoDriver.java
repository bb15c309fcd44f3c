package com.syrabex.gorillatracks.driverscreens.codriver;

import com.app.gorillasafety.R;
import com.syrabex.gorillatrack.model.network.ApprovedCoDriverDetails;
import com.syrabex.gorillatracks.driverscreens.driving.TitleScreen;

import java.util.ArrayList;

public class ManageCoDriver extends TitleScreen {

    private ArrayList<ApprovedCoDriverDetails> mPending;

    public static ManageCoDriver newInstance(ArrayList<ApprovedCoDriverDetails> pending) {
        ManageCoDriver fragment = new ManageCoDriver();
        fragment.mPending = pending;
        return fragment;
    }

    @Override
    public int getTitle() {
        return R.string.fragment_codriver_title;
    }
}
