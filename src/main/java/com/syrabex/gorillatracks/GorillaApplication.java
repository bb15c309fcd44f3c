package com.syrabex.gorillatracks;

import android.app.Application;

import com.syrabex.gorillatracks.services.database.DatabaseProvider;

public class GorillaApplication extends Application {

    private static GorillaApplication mInstance;

    public static GorillaApplication getmInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // MalfunctionLog and ConnectionLog build their folders from this property.
        System.setProperty("packagename", getPackageName());
        DatabaseProvider.init(this);
    }
}
