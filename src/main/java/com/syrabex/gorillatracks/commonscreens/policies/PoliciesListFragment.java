/*
 * Hands PlainContentFragment the same policy title and menu item id that PoliciesFragment uses,
 * adding nothing.
 */
package com.syrabex.gorillatracks.commonscreens.policies;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.PlainContentFragment;

public class PoliciesListFragment extends PlainContentFragment {

    public PoliciesListFragment() {
        super(R.string.menu_policy, R.id.menu_policy);
    }
}
