/*
 * The confirm screen for a vehicle or a trailer. The type in its arguments, under the ARG_TYPE key
 * also read by ChangeVehicleFragment, picks its title.
 */
package com.syrabex.gorillatracks.driverscreens.confirmcar;

import android.os.Bundle;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.PlainContentFragment;

public class ConfirmCarFragment extends PlainContentFragment {

    public enum ChangeObjectType {
        VEHICLE, TRAILER
    }

    /**
     * Package-private so that ChangeVehicleFragment stores its type under the same key.
     */
    static final String ARG_TYPE = "type";

    public ConfirmCarFragment() {
        super(R.string.title_confirm_car, 0);
    }

    /**
     * fromMenu: opened from the left menu rather than from the sign-in.
     */
    public static ConfirmCarFragment newInstance(ChangeObjectType type, boolean fromMenu) {
        ConfirmCarFragment fragment = new ConfirmCarFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * False when the fragment has no arguments or holds VEHICLE.
     */
    public boolean isTrailerFragment() {
        return getArguments() != null && getArguments().getSerializable(ARG_TYPE) == ChangeObjectType.TRAILER;
    }

    @Override
    public int getTitle() {
        return isTrailerFragment() ? R.string.title_confirm_trailer : R.string.title_confirm_car;
    }
}
