/*
 * A content screen whose only code passes its signature title and menu item id upward.
 */
package com.syrabex.gorillatracks.commonscreens.signature;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.PlainContentFragment;

public class SignatureFragment extends PlainContentFragment {

    public SignatureFragment() {
        super(R.string.menu_signature, R.id.menu_signature);
    }
}
