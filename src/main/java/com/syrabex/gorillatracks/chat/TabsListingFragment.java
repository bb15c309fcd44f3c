/*
 * A left-menu screen with the alerts title and no menu item; createInstance stores the chosen tab
 * in its arguments under "tab".
 */
package com.syrabex.gorillatracks.chat;

import android.os.Bundle;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.PlainContentFragment;

public class TabsListingFragment extends PlainContentFragment {

    private static final String ARG_TAB = "tab";

    public TabsListingFragment() {
        super(R.string.fragment_alerts_title, 0);
    }

    public static TabsListingFragment createInstance(int tab) {
        TabsListingFragment fragment = new TabsListingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TAB, tab);
        // Arguments survive the fragment being recreated by the system.
        fragment.setArguments(args);
        return fragment;
    }
}
