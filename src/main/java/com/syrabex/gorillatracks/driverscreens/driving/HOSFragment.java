package com.syrabex.gorillatracks.driverscreens.driving;

import android.os.Bundle;

import com.app.gorillasafety.R;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;

public class HOSFragment extends TitleScreen {

    private static final String ARG_RESULT = "result";

    public static HOSFragment create(RulesFullResult result) {
        HOSFragment fragment = new HOSFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_RESULT, result);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTitle() {
        return R.string.fragment_hos_title;
    }
}
