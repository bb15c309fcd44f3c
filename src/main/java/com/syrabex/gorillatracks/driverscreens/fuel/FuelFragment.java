/*
 * A content-less menu screen that passes PlainContentFragment the fuel title and its menu item id.
 */
package com.syrabex.gorillatracks.driverscreens.fuel;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.PlainContentFragment;

public class FuelFragment extends PlainContentFragment {

    public FuelFragment() {
        super(R.string.menu_fuel, R.id.menu_fuel);
    }
}
