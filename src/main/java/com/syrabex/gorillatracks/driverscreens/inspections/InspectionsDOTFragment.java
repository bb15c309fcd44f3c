/*
 * A content-less menu screen that passes PlainContentFragment the DOT inspections title and its
 * menu item id.
 */
package com.syrabex.gorillatracks.driverscreens.inspections;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.PlainContentFragment;

public class InspectionsDOTFragment extends PlainContentFragment {

    public InspectionsDOTFragment() {
        super(R.string.menu_inspections_dot, R.id.menu_inspections_dot);
    }
}
