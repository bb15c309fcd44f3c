/*
 * Shares the menu_documents item id with DocumentsCategoryFragment but passes its own title
 * string.
 */
package com.syrabex.gorillatracks.docs;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.PlainContentFragment;

public class DocsFragment extends PlainContentFragment {

    public DocsFragment() {
        super(R.string.title_docs, R.id.menu_documents);
    }
}
