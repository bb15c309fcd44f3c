package com.syrabex.gorillatracks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.gorillasafety.R;

/**
 * A screen of the left menu that shows its title and, under it, the lines a screen adds. Once
 * shown, it enables its menu item again, which the menu disables while the screen opens.
 */
public abstract class PlainContentFragment extends ContentFragment {

    private final int mTitle;
    private final int mMenuId;

    protected PlainContentFragment(int title, int menuId) {
        mTitle = title;
        mMenuId = menuId;
    }

    @Override
    public int getTitle() {
        return mTitle;
    }

    @Override
    public int getMenuId() {
        return mMenuId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plain, container, false);
        ((TextView) view.findViewById(R.id.txt_title)).setText(getTitle());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View menuItem = mMenuId == 0 ? null : requireActivity().findViewById(mMenuId);
        if (menuItem != null) menuItem.setEnabled(true);
    }

    /** Adds a line of text under the title, once the view exists. */
    protected TextView addLine(CharSequence text) {
        TextView line = new TextView(requireContext());
        line.setText(text);
        line.setPadding(0, 12, 0, 12);
        ((ViewGroup) requireView().findViewById(R.id.lyt_lines)).addView(line);
        return line;
    }
}
