package com.syrabex.gorillatracks.driverscreens.driving;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.ContentFragment;

/**
 * A screen the dashboard opens that shows its title.
 */
public abstract class TitleScreen extends ContentFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_title_screen, container, false);
        ((TextView) view.findViewById(R.id.txt_title)).setText(getTitle());
        return view;
    }
}
