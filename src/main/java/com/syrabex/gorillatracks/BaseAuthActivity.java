package com.syrabex.gorillatracks;

import android.content.Intent;
import android.net.Uri;

import com.app.gorillasafety.R;
import com.syrabex.gorillatrack.model.Role;
import com.syrabex.gorillatracks.eventbus.MessageEvent;
import com.syrabex.gorillatracks.services.BuildConfig;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.utils.CredentialsHelper;
import com.syrabex.gorillatracks.utils.DialogHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * The signed-in user's main window. Logout runs doBeforeNetworkLogout (uploads), which continues
 * with onPreProcessCompleted; the server is told, then doAfterNetworkLogout runs, the stored
 * sign-in is wiped and the window closes. A role switch does the same without telling the server
 * or wiping, and opens the other role's window. The subclass gets EventBus commands while started.
 */
public abstract class BaseAuthActivity extends BaseLeftMenuActivity implements NetworkProvider.OnErrorListener {

    /** The other role's window declares this action followed by the role's name. */
    private static final String ACTION_ROLE = BuildConfig.APP_ID + ".ROLE_";

    private Role mNextRole;
    private boolean mUpdateVersionListener;

    public abstract void doBeforeNetworkLogout(boolean wipeSession);

    public abstract void doAfterNetworkLogout();

    public abstract void onEventTriggered(MessageEvent event);

    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onAuthError(ApiError error) {
        logoutForcefullyWithMessage(getString(R.string.session_ended_message));
    }

    public void logoutForcefullyWithMessage(String message) {
        showErrorAndLogout(message);
    }

    /**
     * The server has refused the sign-in, so nothing is uploaded and the server is not told.
     */
    protected void showErrorAndLogout(String message) {
        DialogHelper.showError(this, getString(R.string.error), message, getString(R.string.btn_ok), () -> endSession(true));
    }

    public void logout(boolean wipeSession) {
        logoutRole(wipeSession);
    }

    protected void logoutRole(boolean wipeSession) {
        doBeforeNetworkLogout(wipeSession);
    }

    protected void processRoleSwitch(Role role) {
        mNextRole = role;
        logoutRole(false);
    }

    public void onPreProcessCompleted(final boolean wipeSession) {
        if (!wipeSession) {
            endSession(false);
            return;
        }
        showProgress();
        NetworkProvider.getProvider().logout(new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
                hideProgress();
                endSession(true);
            }

            @Override
            public void onFailure(ApiError error) {
                hideProgress();
                endSession(true);
            }
        });
    }

    private void endSession(boolean wipeSession) {
        doAfterNetworkLogout();
        if (wipeSession) {
            new CredentialsHelper(this).clear();
        }
        onExit();
        if (mNextRole != null) {
            startActivity(new Intent(ACTION_ROLE + mNextRole.name()).setPackage(getPackageName()));
        }
    }

    /**
     * While enabled, each call asks the server for the latest version and offers the store page
     * when it is newer than this one.
     */
    protected void setUpdateVersionListener(boolean enable) {
        mUpdateVersionListener = enable;
        if (!enable) return;
        NetworkProvider.getProvider().getLatestAppVersionCode(new ApiCallback<Integer>() {
            @Override
            public void onSuccess(Integer versionCode) {
                if (mUpdateVersionListener && !isFinishing() && versionCode != null && versionCode > BuildConfig.VERSION_CODE) {
                    DialogHelper.showAlert(BaseAuthActivity.this, getString(R.string.info), getString(R.string.update_available),
                            getString(R.string.btn_update), getString(R.string.btn_cancel),
                            () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.rate_url)))));
                }
            }

            @Override
            public void onFailure(ApiError error) {
            }
        });
    }
}
