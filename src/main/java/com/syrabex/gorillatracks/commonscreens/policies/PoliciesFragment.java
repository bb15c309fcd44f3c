package com.syrabex.gorillatracks.commonscreens.policies;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.PlainContentFragment;
import com.syrabex.gorillatracks.utils.CredentialsHelper;
import com.syrabex.gorillatracks.utils.RoleActivityHelper;

/**
 * The company's policies and procedures, a paid feature shown after setup. Setup is done once it
 * shows, so the sign-in is marked passed, and the screen leads on to the dashboard.
 */
public class PoliciesFragment extends PlainContentFragment {

    public PoliciesFragment() {
        super(R.string.menu_policy, R.id.menu_policy);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_policies, container, false);
        ((TextView) view.findViewById(R.id.txt_title)).setText(getTitle());
        view.findViewById(R.id.btn_continue).setOnClickListener(v -> RoleActivityHelper.goToFirstFragment(requireActivity()));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        new CredentialsHelper(requireActivity()).markLoginPass();
    }
}
