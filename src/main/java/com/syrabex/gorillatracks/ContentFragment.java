package com.syrabex.gorillatracks;

import androidx.fragment.app.Fragment;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.utils.DialogHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

/**
 * A screen shown in the content frame of a BaseContentFragmentHolderActivity. The calls for
 * progress, menu and navigation go to that activity and do nothing while the fragment is detached.
 */
public abstract class ContentFragment extends Fragment {

    private final CompositeDisposable mSubscriptions = new CompositeDisposable();

    public abstract int getTitle();

    /**
     * The left menu item marked selected while this screen shows; 0 marks none.
     */
    public int getMenuId() {
        return 0;
    }

    public boolean canExitImmediate() {
        return false;
    }

    /**
     * Returns true when the fragment has handled the back press itself.
     */
    public boolean onBackPress(boolean isButtonClicked) {
        return false;
    }

    protected void back() {
        if (getHolder() != null) getHolder().goBackInActivity();
    }

    protected void showProgress() {
        if (getHolder() != null) getHolder().showProgress();
    }

    protected void showProgress(int titleId) {
        if (getHolder() != null) getHolder().showProgress(titleId);
    }

    protected void showProgress(String title) {
        if (getHolder() != null) getHolder().showProgress(title);
    }

    protected void hideProgress() {
        if (getHolder() != null) getHolder().hideProgress();
    }

    protected void setMenuEnabled(boolean enable) {
        if (getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity()).setMenuEnabled(enable);
        }
    }

    protected void startFragment(ContentFragment fragment) {
        if (getHolder() != null) getHolder().startFragment(fragment);
    }

    protected void startFragmentWithStacking(ContentFragment fragment) {
        if (getHolder() != null) getHolder().startFragmentWithStacking(fragment);
    }

    /**
     * Shows the error's message; onClose runs when the dialog's button is pressed.
     */
    protected void handleError(Throwable error, Runnable onClose) {
        if (getActivity() == null) return;
        String message = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.toString();
        DialogHelper.showError(getActivity(), getString(R.string.error), message, getString(R.string.btn_ok), onClose);
    }

    /**
     * Runs the observable on the io scheduler and delivers to the observer on the main thread,
     * until the fragment is destroyed.
     */
    protected <T> void addSubscription(Observable<T> observable, ResourceObserver<? super T> observer) {
        mSubscriptions.add(observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(observer));
    }

    @Override
    public void onDestroy() {
        mSubscriptions.clear();
        super.onDestroy();
    }

    private BaseContentFragmentHolderActivity getHolder() {
        return (BaseContentFragmentHolderActivity) getActivity();
    }
}
