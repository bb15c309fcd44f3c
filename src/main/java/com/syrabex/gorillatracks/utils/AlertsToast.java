package com.syrabex.gorillatracks.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.gorillasafety.R;
import com.syrabex.gorillatrack.model.network.AlertSeverity;
import com.syrabex.gorillatrack.model.network.ViolationType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Banners for the current alerts (orange) and violations (red) in the given container, one per
 * type; tapping a banner hides it. The container may be shared: each instance removes only the
 * banners it added.
 */
public class AlertsToast {

    public interface OnClickPendingLogWarningListener {
        void onClickPendingLogWarning();
    }

    private final Activity mActivity;
    private final ViewGroup mContainer;
    private final Map<ViolationType, View> mBanners = new EnumMap<>(ViolationType.class);
    private final List<View> mAdded = new ArrayList<>();

    public AlertsToast(Activity activity, ViewGroup container) {
        mActivity = activity;
        mContainer = container;
    }

    /**
     * Shows all the given alerts and violations again, also those the driver has hidden.
     */
    public void reset(Map<ViolationType, AlertSeverity> alerts, EnumSet<ViolationType> violations) {
        clear();
        update(alerts, violations);
    }

    /**
     * Removes the banners of types no longer given and adds banners for new ones; a banner the
     * driver has hidden stays hidden while its type is still given.
     */
    public void update(Map<ViolationType, AlertSeverity> alerts, EnumSet<ViolationType> violations) {
        Iterator<Map.Entry<ViolationType, View>> shown = mBanners.entrySet().iterator();
        while (shown.hasNext()) {
            Map.Entry<ViolationType, View> banner = shown.next();
            if (!violations.contains(banner.getKey()) && !alerts.containsKey(banner.getKey())) {
                mContainer.removeView(banner.getValue());
                mAdded.remove(banner.getValue());
                shown.remove();
            }
        }
        for (ViolationType type : violations) {
            addBanner(type, R.color.violation_background);
        }
        for (ViolationType type : alerts.keySet()) {
            addBanner(type, R.color.alert_background);
        }
    }

    public void clear() {
        for (View banner : mAdded) {
            mContainer.removeView(banner);
        }
        mAdded.clear();
        mBanners.clear();
    }

    public void displayPendingLogWarning(final OnClickPendingLogWarningListener listener) {
        View banner = createBanner(mActivity.getString(R.string.pending_logs_warning), R.color.alert_background);
        banner.setOnClickListener(v -> {
            clear();
            listener.onClickPendingLogWarning();
        });
        add(banner);
    }

    private void addBanner(ViolationType type, int colorId) {
        if (mBanners.containsKey(type)) return;
        String title = mActivity.getResources().getStringArray(R.array.violation_type_titles)[type.ordinal()];
        final View banner = createBanner(title, colorId);
        banner.setOnClickListener(v -> v.setVisibility(View.GONE));
        mBanners.put(type, banner);
        add(banner);
    }

    private void add(View banner) {
        mAdded.add(banner);
        mContainer.addView(banner);
    }

    private View createBanner(String text, int colorId) {
        TextView banner = new TextView(mActivity);
        banner.setText(text);
        banner.setTextColor(mActivity.getResources().getColor(android.R.color.white, null));
        banner.setBackgroundResource(colorId);
        int padding = (int) (12 * mActivity.getResources().getDisplayMetrics().density);
        banner.setPadding(padding, padding, padding, padding);
        return banner;
    }
}
