package com.syrabex.gorillatracks.driverscreens.codriver;

import com.app.gorillasafety.R;
import com.syrabex.gorillatrack.model.network.ApprovedCoDriverDetails;
import com.syrabex.gorillatracks.PlainContentFragment;

import java.util.ArrayList;

public class ManageCoDriver extends PlainContentFragment {

    private ArrayList<ApprovedCoDriverDetails> mPending;

    public ManageCoDriver() {
        super(R.string.fragment_codriver_title, 0);
    }

    public static ManageCoDriver newInstance(ArrayList<ApprovedCoDriverDetails> pending) {
        ManageCoDriver fragment = new ManageCoDriver();
        fragment.mPending = pending;
        return fragment;
    }
}
