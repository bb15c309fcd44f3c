/*
 * One fragment serves both the vehicle and the trailer change screens. The type stored in its
 * arguments by newInstance picks the title and the menu item at call time. This overrides the
 * values given to the super constructor.
 */
package com.syrabex.gorillatracks.driverscreens.confirmcar;

import android.os.Bundle;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.PlainContentFragment;

public class ChangeVehicleFragment extends PlainContentFragment {

    public ChangeVehicleFragment() {
        super(R.string.menu_change_vehicle, R.id.menu_change_vehicle);
    }

    public static ChangeVehicleFragment newInstance(ConfirmCarFragment.ChangeObjectType type) {
        ChangeVehicleFragment fragment = new ChangeVehicleFragment();
        Bundle args = new Bundle();
        args.putSerializable(ConfirmCarFragment.ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With no arguments, or with VEHICLE, this is false; == works because deserialized enum
     * constants keep their identity.
     */
    private boolean isTrailer() {
        return getArguments() != null
                && getArguments().getSerializable(ConfirmCarFragment.ARG_TYPE) == ConfirmCarFragment.ChangeObjectType.TRAILER;
    }

    @Override
    public int getTitle() {
        return isTrailer() ? R.string.menu_change_trailer : R.string.menu_change_vehicle;
    }

    @Override
    public int getMenuId() {
        return isTrailer() ? R.id.menu_change_trailer : R.id.menu_change_vehicle;
    }
}
