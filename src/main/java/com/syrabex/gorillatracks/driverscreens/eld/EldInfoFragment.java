/*
 * A content-less menu screen that passes PlainContentFragment the ELD info title and its menu item
 * id.
 */
package com.syrabex.gorillatracks.driverscreens.eld;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.PlainContentFragment;

public class EldInfoFragment extends PlainContentFragment {

    public EldInfoFragment() {
        super(R.string.menu_eld_info, R.id.menu_eld_info);
    }
}
