package com.syrabex.gorillatracks.driverscreens.driving;

import android.os.Bundle;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.PlainContentFragment;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;

public class HOSFragment extends PlainContentFragment {

    private static final String ARG_RESULT = "result";

    public HOSFragment() {
        super(R.string.fragment_hos_title, 0);
    }

    public static HOSFragment create(RulesFullResult result) {
        HOSFragment fragment = new HOSFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_RESULT, result);
        fragment.setArguments(args);
        return fragment;
    }
}
