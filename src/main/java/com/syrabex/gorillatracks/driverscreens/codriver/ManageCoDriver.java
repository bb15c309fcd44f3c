/*
 * A plain content screen that takes its list of pending co-driver requests from its arguments. It
 * writes one line per request once the view exists. It must be built through newInstance; the
 * no-argument constructor leaves no arguments to read.
 */
package com.syrabex.gorillatracks.driverscreens.codriver;

import android.os.Bundle;
import android.view.View;

import com.app.gorillasafety.R;
import com.syrabex.gorillatrack.model.network.ApprovedCoDriverDetails;
import com.syrabex.gorillatracks.PlainContentFragment;

import java.util.ArrayList;

/** The pending co-driver requests it is given: the name of each driver who asks. */
public class ManageCoDriver extends PlainContentFragment {

    private static final String ARG_PENDING = "pending";

    public ManageCoDriver() {
        super(R.string.fragment_codriver_title, 0);
    }

    public static ManageCoDriver newInstance(ArrayList<ApprovedCoDriverDetails> pending) {
        ManageCoDriver fragment = new ManageCoDriver();
        Bundle args = new Bundle();
        // ArrayList is Serializable, so the list is kept in the arguments and comes back when the
        // fragment is recreated.
        args.putSerializable(ARG_PENDING, pending);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireArguments throws IllegalStateException when the fragment was made without
        // newInstance; the cast is unchecked.
        for (ApprovedCoDriverDetails request : (ArrayList<ApprovedCoDriverDetails>) requireArguments().getSerializable(ARG_PENDING)) {
            addLine(request.getDriverName());
        }
    }
}
