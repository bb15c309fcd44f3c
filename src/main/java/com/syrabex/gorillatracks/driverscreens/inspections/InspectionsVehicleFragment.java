/*
 * The vehicle inspection screen, listed under the DOT inspections menu item id, carrying an
 * inspection id in its arguments.
 */
package com.syrabex.gorillatracks.driverscreens.inspections;

import android.os.Bundle;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.PlainContentFragment;

public class InspectionsVehicleFragment extends PlainContentFragment {

    private static final String ARG_INSPECTION_ID = "inspectionId";

    public InspectionsVehicleFragment() {
        super(R.string.title_vehicle_inspection, R.id.menu_inspections_dot);
    }

    /**
     * Stored in the arguments Bundle so the id survives the fragment being recreated; a null id
     * stays null.
     */
    public static InspectionsVehicleFragment create(Long inspectionId) {
        InspectionsVehicleFragment fragment = new InspectionsVehicleFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_INSPECTION_ID, inspectionId);
        fragment.setArguments(args);
        return fragment;
    }

    public Long getInspectionId() {
        // Throws if the fragment was made with the plain constructor and so has no arguments.
        return (Long) requireArguments().getSerializable(ARG_INSPECTION_ID);
    }
}
