package com.syrabex.gorillatracks.driverscreens.driving.dilaogs;

import com.app.gorillasafety.R;

/**
 * Shown when the ELD connection keeps failing or the device reports tampering.
 */
public class TamperedDialog extends BaseEldDialog {

    @Override
    protected int getTitle() {
        return R.string.eld_tampered_title;
    }
}
