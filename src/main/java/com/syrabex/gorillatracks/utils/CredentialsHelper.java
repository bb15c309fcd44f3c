package com.syrabex.gorillatracks.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored sign-in: the signed-in user's id and token, whether the user has both roles, the
 * user and vehicle the login was applied to, and whether the setup after sign-in was passed.
 */
public class CredentialsHelper {

    private static final String PREFS_NAME = "com.app.gorillafleetintelligence.CREDENTIALS";
    static final String KEY_USER_ID = "KEY_USER_ID";
    static final String KEY_AUTH_TOKEN = "KEY_AUTH_TOKEN";
    static final String KEY_DUAL_ROLES = "KEY_DUAL_ROLES";
    static final String KEY_APPLIED_LOGIN = "KEY_APPLIED_LOGIN";
    private static final String KEY_LOGIN_PASS = "KEY_LOGIN_PASS";

    private final SharedPreferences mPreferences;

    public CredentialsHelper(Context context) {
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public Long getUserId() {
        return mPreferences.contains(KEY_USER_ID) ? mPreferences.getLong(KEY_USER_ID, 0) : null;
    }

    public String getAuthToken() {
        return mPreferences.getString(KEY_AUTH_TOKEN, null);
    }

    public boolean isDualRoles() {
        return mPreferences.getBoolean(KEY_DUAL_ROLES, false);
    }

    public void setDualRoles(boolean dualRoles) {
        mPreferences.edit().putBoolean(KEY_DUAL_ROLES, dualRoles).apply();
    }

    public boolean isWasLogin() {
        return mPreferences.getBoolean(KEY_LOGIN_PASS, false);
    }

    public void markLoginPass() {
        mPreferences.edit().putBoolean(KEY_LOGIN_PASS, true).apply();
    }

    /** Whether the login was applied to this user and vehicle. */
    public boolean wasApply(Long userId, Long vehicleId) {
        return (userId + ":" + vehicleId).equals(mPreferences.getString(KEY_APPLIED_LOGIN, null));
    }

    public void markLoginApplied(Long userId, Long vehicleId) {
        mPreferences.edit().putString(KEY_APPLIED_LOGIN, userId + ":" + vehicleId).apply();
    }

    /** Forgets the whole stored sign-in. */
    public void clear() {
        mPreferences.edit().clear().apply();
    }
}
