package com.syrabex.gorillatracks.commonscreens.policies;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.PlainContentFragment;

/**
 * The company's policies and procedures, a paid feature shown after setup.
 */
public class PoliciesFragment extends PlainContentFragment {

    public PoliciesFragment() {
        super(R.string.menu_policy, R.id.menu_policy);
    }
}
