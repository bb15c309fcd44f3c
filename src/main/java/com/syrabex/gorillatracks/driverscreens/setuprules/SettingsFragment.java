package com.syrabex.gorillatracks.driverscreens.setuprules;

import com.app.gorillasafety.R;

/**
 * The setup screen as the left menu's Settings item opens it: unlike the first-run setup, the
 * menu stays usable and back returns to the dashboard, as on the other menu screens.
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

    @Override
    public boolean canExitImmediate() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        setMenuEnabled(true);
    }
}
