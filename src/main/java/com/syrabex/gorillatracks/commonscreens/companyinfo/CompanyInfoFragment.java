/*
 * A content screen that only hands its title string and menu item id to PlainContentFragment.
 */
package com.syrabex.gorillatracks.commonscreens.companyinfo;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.PlainContentFragment;

public class CompanyInfoFragment extends PlainContentFragment {

    public CompanyInfoFragment() {
        super(R.string.menu_company_info, R.id.menu_company_info);
    }
}
