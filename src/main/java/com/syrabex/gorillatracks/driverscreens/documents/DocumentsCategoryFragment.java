/*
 * Passes the documents title and the menu_documents item id, which DocsFragment also uses, to
 * PlainContentFragment.
 */
package com.syrabex.gorillatracks.driverscreens.documents;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.PlainContentFragment;

public class DocumentsCategoryFragment extends PlainContentFragment {

    public DocumentsCategoryFragment() {
        super(R.string.menu_documents, R.id.menu_documents);
    }
}
