/*
 * A base ELD problem dialog. A subclass supplies the title, and the caller sets the layout, the
 * delegate and whether the ignore button shows, all before the dialog is shown. Each button,
 * cancel and dismiss call the delegate with the dialog itself.
 */
package com.syrabex.gorillatracks.driverscreens.driving.dilaogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.app.gorillasafety.R;

/**
 * An ELD problem dialog: shows the layout set by setLayoutId and hands its buttons (btn_logout,
 * btn_scan, btn_retry, btn_ignore) to the delegate.
 */
public abstract class BaseEldDialog extends DialogFragment {

    public interface BaseEldDialogDelegate {
        void logout(BaseEldDialog dialog);

        void scanNewDevices(BaseEldDialog dialog);

        void retryCurrentEldConnection(BaseEldDialog dialog);

        void onIgnoreEldDialog(BaseEldDialog dialog);

        void canceled(BaseEldDialog dialog);

        void dismissed(BaseEldDialog dialog);
    }

    /**
     * Must be set before the dialog is shown, since every click, cancel and dismiss calls it
     * without a null check.
     */
    private BaseEldDialogDelegate mDelegate;
    /**
     * Must be set before showing; 0 is not a valid layout resource to inflate.
     */
    private int mLayoutId;
    private boolean mShowIgnoreBtn = true;

    protected abstract int getTitle();

    public void setDelegate(BaseEldDialogDelegate delegate) {
        mDelegate = delegate;
    }

    public void setLayoutId(int layoutId) {
        mLayoutId = layoutId;
    }

    public void showIgnoreBtn(boolean show) {
        mShowIgnoreBtn = show;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null root is fine because AlertDialog supplies the container.
        View view = requireActivity().getLayoutInflater().inflate(mLayoutId, null);
        // Each lookup is used at once, so the layout must hold all four button ids. Clicks on
        // custom views do not close the dialog; the delegate receives it so it can dismiss.
        view.findViewById(R.id.btn_logout).setOnClickListener(v -> mDelegate.logout(this));
        view.findViewById(R.id.btn_scan).setOnClickListener(v -> mDelegate.scanNewDevices(this));
        view.findViewById(R.id.btn_retry).setOnClickListener(v -> mDelegate.retryCurrentEldConnection(this));
        View ignore = view.findViewById(R.id.btn_ignore);
        // The ignore button is visible by default; showIgnoreBtn only applies when called before
        // onCreateDialog.
        ignore.setVisibility(mShowIgnoreBtn ? View.VISIBLE : View.GONE);
        ignore.setOnClickListener(v -> mDelegate.onIgnoreEldDialog(this));
        return new AlertDialog.Builder(requireContext()).setTitle(getTitle()).setView(view).create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Dialog.cancel also dismisses, so a back press reaches the delegate as canceled and then
        // dismissed.
        mDelegate.canceled(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        mDelegate.dismissed(this);
    }
}
