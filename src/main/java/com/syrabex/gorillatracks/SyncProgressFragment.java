package com.syrabex.gorillatracks;

import android.os.Bundle;
import android.view.View;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.utils.DialogHelper;

/**
 * The screen shown while the signed-in user's data is downloaded; the subclass downloads. A failed
 * download is shown with a retry button.
 */
public abstract class SyncProgressFragment extends PlainContentFragment {

    protected SyncProgressFragment() {
        super(R.string.title_sync, 0);
    }

    protected abstract void sync();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sync();
    }

    protected void onSyncFailed(String message) {
        if (getActivity() == null) return;
        DialogHelper.showError(getActivity(), getString(R.string.error), message, getString(R.string.btn_retry), this::sync);
    }
}
