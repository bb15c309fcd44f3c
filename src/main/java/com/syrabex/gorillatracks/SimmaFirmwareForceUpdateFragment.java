package com.syrabex.gorillatracks;

import com.app.gorillasafety.R;

/**
 * Shown while the SIMMA device's firmware must be updated; its arguments "hardware" and
 * "software" hold the device's versions.
 */
public class SimmaFirmwareForceUpdateFragment extends PlainContentFragment {

    public SimmaFirmwareForceUpdateFragment() {
        super(R.string.title_simma_firmware_update, 0);
    }
}
