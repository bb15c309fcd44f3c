package com.syrabex.gorillatracks.chat;

import android.os.Bundle;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.driverscreens.driving.TitleScreen;

public class TabsListingFragment extends TitleScreen {

    private static final String ARG_TAB = "tab";

    public static TabsListingFragment createInstance(int tab) {
        TabsListingFragment fragment = new TabsListingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TAB, tab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTitle() {
        return R.string.fragment_alerts_title;
    }
}
