/*
 * A content-less menu screen that passes PlainContentFragment the DVIR inspections title and its
 * menu item id.
 */
package com.syrabex.gorillatracks.driverscreens.inspections;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.PlainContentFragment;

public class InspectionsDVIRFragment extends PlainContentFragment {

    public InspectionsDVIRFragment() {
        super(R.string.menu_inspections_dvir, R.id.menu_inspections_dvir);
    }
}
