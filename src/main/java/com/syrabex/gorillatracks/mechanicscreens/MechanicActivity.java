/*
 * Hosts the mechanic's screens in the shared signed-in frame. On first creation it shows the
 * scheduled work orders. Its side menu brings that list back, switches the role to driver or logs
 * out. Logout needs no extra steps before the network part and none after it.
 */
package com.syrabex.gorillatracks.mechanicscreens;

import android.os.Bundle;

import com.app.gorillasafety.R;
import com.syrabex.gorillatrack.model.Role;
import com.syrabex.gorillatracks.BaseAuthActivity;
import com.syrabex.gorillatracks.eventbus.MessageEvent;
import com.syrabex.gorillatracks.mechanicscreens.workorders.WorkOrderScheduledFragment;

import org.greenrobot.eventbus.Subscribe;

/**
 * The mechanic's window, opened by the role switch: the scheduled work orders, the way back to the
 * driver's window and logout.
 */
public class MechanicActivity extends BaseAuthActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mechanic);
        setup();
        // After a recreation the fragment manager already restores the shown fragment, so a new
        // list is started only on first creation.
        if (savedInstanceState == null)
            startFragment(new WorkOrderScheduledFragment());
    }

    @Override
    protected void onLeftMenuSelected(int id) {
        switch (id) {
            case R.id.menu_workorders_scheduled:
                startFragment(new WorkOrderScheduledFragment());
                break;
            case R.id.menu_driver:
                processRoleSwitch(Role.Driver);
                break;
            case R.id.menu_log_out:
                logout(true);
                break;
        }
    }

    @Override
    public void doBeforeNetworkLogout(boolean wipeSession) {
        // Nothing has to run before logout here, so logout goes straight on.
        onPreProcessCompleted(wipeSession);
    }

    @Override
    public void doAfterNetworkLogout() {
    }

    @Override
    @Subscribe
    public void onEventTriggered(MessageEvent event) {
    }
}
