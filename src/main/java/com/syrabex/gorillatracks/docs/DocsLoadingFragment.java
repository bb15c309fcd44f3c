package com.syrabex.gorillatracks.docs;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.driverscreens.driving.TitleScreen;

public class DocsLoadingFragment extends TitleScreen {

    @Override
    public int getTitle() {
        return R.string.fragment_docs_title;
    }
}
