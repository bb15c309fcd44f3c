/*
 * A content-less menu screen that passes PlainContentFragment the vehicle info title and its menu
 * item id.
 */
package com.syrabex.gorillatracks.driverscreens.vehicleinfo;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.PlainContentFragment;

public class VehicleInfoFragment extends PlainContentFragment {

    public VehicleInfoFragment() {
        super(R.string.menu_vehicle_info, R.id.menu_vehicle_info);
    }
}
