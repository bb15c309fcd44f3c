/*
 * Gives PlainContentFragment its title string and 0 where other screens pass a menu item id.
 */
package com.syrabex.gorillatracks.docs;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.PlainContentFragment;

public class DocsLoadingFragment extends PlainContentFragment {

    public DocsLoadingFragment() {
        super(R.string.fragment_docs_title, 0);
    }
}
