package com.syrabex.gorillatracks.driverscreens.setuprules;

import com.app.gorillasafety.R;

/**
 * The setup screen as the left menu's Settings item opens it.
 */
public class SettingsFragment extends SetupRulesFragment {

    @Override
    public int getTitle() {
        return R.string.menu_settings;
    }

    @Override
    public int getMenuId() {
        return R.id.menu_settings;
    }
}
