/*
 * Provides the shared left-side navigation drawer for activities. setup() finds the drawer layout
 * and the menu panel, wires an ActionBarDrawerToggle to the toolbar, sizes the panel from the
 * screen width, and routes a tap on any listed menu entry to the subclass through
 * onLeftMenuSelected, then closes the drawer. The mMenuEnabled flag and the progress overrides
 * decide whether the drawer can be swiped or toggled: showing progress locks it closed, and hiding
 * progress restores the flag's state. Optional helpers show or hide menu entries from stored
 * preferences and display unidentified-log sync percentages received by broadcast, whose receivers
 * are unregistered in onDestroy.
 */
package com.syrabex.gorillatracks;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.util.Pair;
import androidx.drawerlayout.widget.DrawerLayout;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.services.SyncHelper;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.utils.CredentialsHelper;
import com.syrabex.gorillatracks.utils.GorillaUtil;
import com.syrabex.gorillatracks.utils.KeyboardHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseLeftMenuActivity extends BaseToolbarActivity {


    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private View mLeftMenu;
    private TextView mUnIdentifiedSyncText;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the drawer only while the menu is enabled; otherwise the
        // key falls through to the default handling.
        if (KeyEvent.KEYCODE_MENU == keyCode && mMenuEnabled) {
            toggleMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Receives the view id of the tapped menu entry, one of mMenuIds; the drawer is closed right
     * after this returns.
     */
    abstract protected void onLeftMenuSelected(int id);

    @Override
    protected void setup() {
        super.setup();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.lyt_drawer);

        // The toggle is only built when the layout contains a drawer and a support action bar
        // exists, so mDrawerToggle can stay null and later callers check for that.
        if (mDrawerLayout != null && getSupportActionBar() != null) {
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.toggle_description_open, R.string.toggle_description_close) {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);
                    // Bringing the sliding panel to the front and laying out again on each slide
                    // step keeps the drawer drawn above the content while it moves.
                    mDrawerLayout.bringChildToFront(drawerView);
                    mDrawerLayout.requestLayout();
                }
            };

            mDrawerToggle.setDrawerIndicatorEnabled(true);
            mDrawerLayout.setDrawerListener(mDrawerToggle);
            mDrawerLayout.setDrawerShadow(R.drawable.menu_shadow, Gravity.START);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // mLeftMenu must be found before updateLeftMenuWidth, which writes into its layout params.
        mLeftMenu = findViewById(R.id.view_left_menu);
        updateLeftMenuWidth();
        // Menu ids missing from a given layout are skipped, so a subclass layout may include any
        // subset of the entries.
        for (int menuId : mMenuIds) {
            View view = findViewById(menuId);
            if (view != null) {
                view.setOnClickListener(mOnMenuItemClicked);
            }
        }

    }


    public void setUpViewsForFlexUser(){

        // Flex users lose the vehicle inspection report entry; for other users this method leaves
        // the layout's visibility unchanged.
        boolean isFlexUser = new PreferencesHelper(this).getIsFlexUser();
        if(isFlexUser){
            View view = mLeftMenu.findViewById(R.id.menu_inspections_dvir);

            view.setVisibility(View.GONE);
        }

    }

    /**
     * Clears the percentage label, registers both sync receivers and refreshes the
     * unidentified-logs entry visibility; it relies on setup() having found mLeftMenu.
     */
    public void initUnidentifiedLogProgress(){
        mUnIdentifiedSyncText = mLeftMenu.findViewById(R.id.syncProgress);
        mUnIdentifiedSyncText.setText("");
        registerReceiversForUnIdentifiedProgress();
        setupUnidentifiedLogMenu();

    }

    public void setupUnidentifiedLogMenu(){
        View view = findViewById(R.id.menu_unidentified_logs);
        if(view != null) {
            boolean isAOBRD = new PreferencesHelper(this).getIsAOBRD();
            // The entry is hidden when the AOBRD preference is set and shown otherwise.
            view.setVisibility(isAOBRD ? View.GONE : View.VISIBLE);
        }
    }

    public void setupFleetOpsMenu(){
        View view = findViewById(R.id.menu_fleet_ops);
        if(view != null) {
            boolean isFleetOpsEnabled = new PreferencesHelper(this).getIsFleetOpsEnabled();
            view.setVisibility(isFleetOpsEnabled ? View.VISIBLE : View.GONE);
        }
    }

    public void resetUnIdentifiedProgress(){
        mUnIdentifiedSyncText.setText("");
    }

    private void registerReceiversForUnIdentifiedProgress() {

        // A sync-start broadcast resets the label to 0 %, and each progress broadcast overwrites
        // it, clamped at 100, so a reported 130 shows as 100 %. A progress broadcast without
        // extras leaves the label as it is, and a missing progress key reads as 0.
        syncStartReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mUnIdentifiedSyncText.setText("0 %");
            }
        };

        syncProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    int progress = intent.getIntExtra("progress", 0);
                    if (progress > 100) progress = 100;
                    Log.v("CONNECTION", "progerss - Eld App: " + progress);
                    mUnIdentifiedSyncText.setText(progress + " %");
                }
            }
        };

        EldService.registerRecieverForUnIdentifiedSyncStart(this, syncStartReceiver);
        EldService.registerProgressReceiver(this, syncProgressReceiver);
    }

    /**
     * Created only by registerReceiversForUnIdentifiedProgress; onDestroy treats a non-null
     * progress receiver as the sign that registration happened.
     */
    private BroadcastReceiver syncStartReceiver = null;
    private BroadcastReceiver syncProgressReceiver = null;

    @Override
    public void updateNavigation() {
        super.updateNavigation();

        // Marks only the entry matching the current screen as selected and clears the selection on
        // every other entry present in the layout.
        int currentMenuId = getCurrentMenuId();
        for (int menuId : mMenuIds) {
            View view = findViewById(menuId);
            if (view != null) view.setSelected(menuId == currentMenuId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance at the home button, and if it consumes the event
        // the keyboard is hidden so it does not cover the opening drawer. Without a toggle, or
        // when the toggle declines, home acts as a soft back.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            KeyboardHelper.hideKeyboard(this);
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onSoftBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncs the drawer indicator with the drawer's open or closed state once the activity's
        // saved state has been restored.
        if (mDrawerToggle != null) mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mDrawerToggle != null) mDrawerToggle.onConfigurationChanged(newConfig);
        // Recomputes the panel width because the orientation, and with it the fraction used, may
        // have changed.
        updateLeftMenuWidth();
    }


    /**
     * Every clickable left menu entry; setup attaches the shared listener to each one, and
     * updateNavigation uses the same list for highlighting.
     */
    private final int[] mMenuIds = new int[]{
            R.id.menu_driving,
            R.id.menu_daily_logs,
            R.id.menu_inspections_dot,
            R.id.menu_inspections_dvir,
            R.id.menu_accident,
            R.id.menu_feedback,
            R.id.menu_rate,
            R.id.menu_share,
            R.id.menu_vehicle_info,
            R.id.menu_company_info,
            R.id.menu_workorders_new,
            R.id.menu_workorders_scheduled,
            R.id.menu_maintance,
            R.id.menu_my_vehicles,
            R.id.menu_history,
            R.id.menu_log_out,
            R.id.menu_signature,
            R.id.menu_settings,
            R.id.menu_mechanic,
            R.id.menu_driver,
            R.id.menu_policy,
            R.id.menu_fuel,
            R.id.menu_change_vehicle,
            R.id.menu_change_trailer,
            R.id.menu_documents,
            R.id.menu_eld_info,
            R.id.menu_unidentified_logs,
            R.id.menu_fleet_ops
    };

    private View.OnClickListener mOnMenuItemClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onLeftMenuSelected(v.getId());
            mDrawerLayout.closeDrawers();
        }
    };

    private void updateLeftMenuWidth() {
        // Width comes from the system display metrics. In landscape the panel takes three quarters
        // of the screen and in portrait two thirds, so a portrait screen 1080 px wide gives 1080 -
        // 360 = 720 px.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int width = metrics.widthPixels;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLeftMenu.getLayoutParams().width = width - width / 4;
        } else {
            mLeftMenu.getLayoutParams().width = width - width / 3;
        }
        mLeftMenu.requestLayout();
    }

    @Override
    public void toggleMenu() {
        // Relies on setup() having found a drawer layout; it opens the panel if closed and closes
        // it if open.
        if (mDrawerLayout.isDrawerOpen(mLeftMenu)) {
            mDrawerLayout.closeDrawer(mLeftMenu);
        } else {
            mDrawerLayout.openDrawer(mLeftMenu);
        }
    }

    /**
     * The user-requested enabled state, kept apart from the temporary locking during progress so
     * that hideProgress can restore it.
     */
    private boolean mMenuEnabled = true;

    @Override
    public void setMenuEnabled(boolean enable) {
        mMenuEnabled = enable;
        processMenuEnabling(enable);
    }

    private void processMenuEnabling(boolean enable) {
        // Locking closed also hides the drawer indicator, and unlocking shows it again; when the
        // layout has no drawer nothing changes.
        if (mDrawerLayout != null) {
            if (!enable) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mDrawerToggle.setDrawerIndicatorEnabled(false);
            } else {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                mDrawerToggle.setDrawerIndicatorEnabled(true);
            }
        }
    }

    @Override
    public void showProgress() {
        super.showProgress();
        // Each progress variant locks the drawer closed while the base class shows progress,
        // without touching mMenuEnabled.
        processMenuEnabling(false);

    }

    @Override
    public void showProgress(int titleId) {
        super.showProgress(titleId);
        processMenuEnabling(false);
    }

    @Override
    public void showProgress(String title) {
        super.showProgress(title);
        processMenuEnabling(false);
    }

    @Override
    public void hideProgress() {
        super.hideProgress();
        // Restores the lock state from mMenuEnabled, so a menu disabled before progress stays
        // disabled afterwards.
        processMenuEnabling(mMenuEnabled);
    }


    public void sendFeedback() {
        // Connectivity logs are synced first, then an email intent is built with the subject and
        // recipient URI from resources. If no app can handle it, a short toast is shown instead of
        // letting the exception propagate.
        Log.v("CONNECTION", "sendFeedback");
        SyncHelper.syncConnectivityLogs(this, false);
        Intent feedbackEmail = new Intent(Intent.ACTION_SENDTO);
        feedbackEmail.setType("text/plain");
        feedbackEmail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
        feedbackEmail.setData(Uri.parse(getString(R.string.feedback_email)));
        feedbackEmail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(feedbackEmail);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), R.string.feedback_no_client, Toast.LENGTH_SHORT).show();
        }
    }

    public void rateApp() {
        // Rate App
        Intent openUrl = new Intent(Intent.ACTION_VIEW);
        // Opens the rating URL from resources in whichever app handles viewing it.
        openUrl.setData(Uri.parse(getString(R.string.rate_url)));
        startActivity(openUrl);
    }

    /**
     * Offers the app's share text to any app that accepts plain text.
     */
    public void shareApp() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
        shareIntent.setType("text/plain");
        startActivity(shareIntent);
    }

    public void openFleetsOpInBrowser() {
        final String urlTemplate =  GorillaUtil.FLEET_OPS_LINK;
        CredentialsHelper credentialsHelper = new CredentialsHelper(this);
        String token = credentialsHelper.getAuthToken();

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("token", token));
        String domain =  "https://client.fleetportal.example";
        String partnerId = domain.replace("https://", "");
        params.add(new Pair<>("partnerId", partnerId));

        GorillaUtil.openBrowserWithToken(this, urlTemplate, params) ;
    }

    /**
     * Reports whether the panel is open; it relies on setup() having found a drawer layout.
     */
    public boolean isDrawerOpen(){
        return  mDrawerLayout.isDrawerOpen(mLeftMenu);
    }

    @Override
    protected void onDestroy() {
        // The receivers exist only if initUnidentifiedLogProgress ran; both are unregistered
        // before the base class tears down.
        if (syncProgressReceiver != null) {
            unregisterReceiver(syncProgressReceiver);
            unregisterReceiver(syncStartReceiver);
        }
        super.onDestroy();

    }

}
