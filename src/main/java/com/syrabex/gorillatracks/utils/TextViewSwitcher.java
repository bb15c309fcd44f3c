package com.syrabex.gorillatracks.utils;

import android.view.View;

/**
 * Makes a row of views act as one choice: the selected view is marked selected, and a tap reports
 * either a new choice or a tap on the current one.
 */
public class TextViewSwitcher {

    public interface OnSelected {
        void onItemSelected(int current);

        void onSameItem(int current);
    }

    public static void create(final View[] views, int selected, final OnSelected listener) {
        setSelected(views, selected);
        for (int i = 0; i < views.length; i++) {
            final int index = i;
            views[i].setOnClickListener(v -> {
                if (v.isSelected()) {
                    listener.onSameItem(index);
                } else {
                    setSelected(views, index);
                    listener.onItemSelected(index);
                }
            });
        }
    }

    public static void setSelected(View[] views, int selected) {
        for (int i = 0; i < views.length; i++) {
            views[i].setSelected(i == selected);
        }
    }
}
