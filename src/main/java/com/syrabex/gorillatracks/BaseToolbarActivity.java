/*
 * Installs the layout's toolbar as the action bar after the parent's setup, titles it from the
 * current fragment on each navigation update, and locks the drawer closed on request, restoring
 * its saved lock mode on unlock.
 */
package com.syrabex.gorillatracks;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.app.gorillasafety.R;

/**
 * Uses the layout's toolbar as the action bar, titled by the current fragment.
 */
public abstract class BaseToolbarActivity extends BaseProgressContentFragmentHolderActivity {

    private boolean mMenuLocked;
    private int mLockModeBeforeLock;

    public abstract void toggleMenu();

    public abstract void setMenuEnabled(boolean enable);

    @Override
    protected void setup() {
        super.setup();
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    @Override
    public void updateNavigation() {
        ContentFragment fragment = getCurrentFragment();
        // No title is set without a fragment or an action bar.
        if (fragment != null && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(fragment.getTitle());
        }
    }

    /**
     * Keeps the drawer closed while locked; unlocking restores the lock mode it had before.
     */
    public void lockMenu(boolean lock) {
        DrawerLayout drawer = findViewById(R.id.lyt_drawer);
        // Repeating the current state returns early; without it, lock(true) twice would save
        // LOCKED_CLOSED as the earlier mode, and unlocking would keep the drawer shut.
        if (drawer == null || lock == mMenuLocked) return;
        mMenuLocked = lock;
        if (lock) {
            mLockModeBeforeLock = drawer.getDrawerLockMode(GravityCompat.START);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            drawer.setDrawerLockMode(mLockModeBeforeLock);
        }
    }
}
