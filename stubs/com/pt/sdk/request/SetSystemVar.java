/* Stand-in for the PacificTrack PT30 SDK (not served): only what EldApplication uses. */
package com.pt.sdk.request;

import com.pt.sdk.SystemVar;

import java.util.HashMap;
import java.util.Map;

public class SetSystemVar {
    public final Map<String, String> mVars = new HashMap<>();

    public void setBoolean(SystemVar var, boolean value) {
        mVars.put(var.name(), value ? "1" : "0");
    }

    public void setVar(String name, String value) {
        mVars.put(name, value);
    }
}
