package com.syrabex.gorillatracks;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.app.gorillasafety.R;

/**
 * Hosts one ContentFragment at a time in the content frame. startFragment replaces the screen and
 * forgets the earlier ones; startFragmentWithStacking keeps the current one for back.
 */
public abstract class BaseContentFragmentHolderActivity extends AppCompatActivity {

    protected abstract void setup();

    public abstract void showProgress();

    public abstract void showProgress(int titleId);

    public abstract void showProgress(String title);

    public abstract void hideProgress();

    public abstract void updateNavigation();

    public ContentFragment getCurrentFragment() {
        return (ContentFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public int getCurrentMenuId() {
        ContentFragment fragment = getCurrentFragment();
        return fragment == null ? 0 : fragment.getMenuId();
    }

    public void startFragment(ContentFragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        manager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
        onFragmentChanged();
    }

    public void startFragmentWithStacking(ContentFragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
        onFragmentChanged();
    }

    /**
     * A stacked fragment is popped, which brings back the one below it; a fragment at the bottom
     * is removed.
     */
    public void removeFragmentFromBackStack(ContentFragment fragment) {
        if (fragment == null) return;
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStackImmediate();
        } else {
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        onFragmentChanged();
    }

    @Override
    public void onBackPressed() {
        goBack(false);
    }

    /**
     * Back from the toolbar's home button.
     */
    public void onSoftBack() {
        goBack(true);
    }

    private void goBack(boolean isButtonClicked) {
        if (!isUIEnabled()) return;
        ContentFragment fragment = getCurrentFragment();
        if (fragment != null && fragment.onBackPress(isButtonClicked)) return;
        goBackInActivity();
    }

    /**
     * Returns to the stacked screen; with none, the activity closes at once when canExitImmediate
     * allows it, else confirmExit decides, with closing as the action it may run.
     */
    protected void goBackInActivity() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStackImmediate();
            onFragmentChanged();
        } else if (canExitImmediate()) {
            finish();
        } else {
            confirmExit(this::finish);
        }
    }

    protected boolean canExitImmediate() {
        return true;
    }

    protected void confirmExit(Runnable action) {
        action.run();
    }

    /**
     * Ends the signed-in session's screen.
     */
    protected void onExit() {
        finish();
    }

    /**
     * False while the screen must not be used; back presses are then ignored.
     */
    public boolean isUIEnabled() {
        return true;
    }

    private void onFragmentChanged() {
        getSupportFragmentManager().executePendingTransactions();
        updateNavigation();
    }
}
