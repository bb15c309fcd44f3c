package com.syrabex.gorillatracks.commonscreens.policies;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.ContentFragment;

/**
 * The company's policies and procedures, a paid feature shown after setup.
 */
public class PoliciesFragment extends ContentFragment {

    @Override
    public int getTitle() {
        return R.string.menu_policy;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getActivity());
        view.setText(getTitle());
        return view;
    }
}
