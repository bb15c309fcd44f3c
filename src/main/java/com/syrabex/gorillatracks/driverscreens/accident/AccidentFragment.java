/*
 * Only passes the accident title string and the accident menu item id to PlainContentFragment.
 */
package com.syrabex.gorillatracks.driverscreens.accident;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.PlainContentFragment;

public class AccidentFragment extends PlainContentFragment {

    public AccidentFragment() {
        super(R.string.menu_accident, R.id.menu_accident);
    }
}
