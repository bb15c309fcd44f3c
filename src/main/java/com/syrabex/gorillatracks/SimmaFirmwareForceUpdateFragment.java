package com.syrabex.gorillatracks;

import android.os.Bundle;
import android.view.View;

import com.app.gorillasafety.R;

/**
 * Shown while the SIMMA device's firmware must be updated; its arguments "hardware" and
 * "software" hold the device's versions, which it shows.
 */
public class SimmaFirmwareForceUpdateFragment extends PlainContentFragment {

    public SimmaFirmwareForceUpdateFragment() {
        super(R.string.title_simma_firmware_update, 0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addLine(getString(R.string.simma_hardware_version, requireArguments().getInt("hardware")));
        addLine(getString(R.string.simma_software_version, requireArguments().getInt("software")));
    }
}
