/*
 * Fills each row with an image loaded from the named stored file. Only when a remover is given
 * does it show a button that reports that file name to the remover. The adapter itself never
 * removes anything.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.services.FilesHelper;

import java.util.List;

/**
 * Shows stored images by file name; with a remover, each row has a button that takes its image out.
 */
public class ImagesArrayAdapter extends ArrayAdapter<String> {

    public interface OnRemove {
        void onRemove(String fileName);
    }

    private final OnRemove mOnRemove;

    public ImagesArrayAdapter(Context context, List<String> fileNames, OnRemove onRemove) {
        super(context, R.layout.item_image, fileNames);
        mOnRemove = onRemove;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so every field below is set again for the new position.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_image, parent, false);
        }
        final String fileName = getItem(position);
        ((ImageView) convertView.findViewById(R.id.img_image))
                .setImageURI(Uri.fromFile(FilesHelper.getFileByName(getContext(), fileName)));
        View removeButton = convertView.findViewById(R.id.btn_remove);
        removeButton.setVisibility(mOnRemove != null ? View.VISIBLE : View.GONE);
        // The listener is reset on every bind so a recycled row reports its current file; with no
        // remover the button is gone and cannot be tapped.
        removeButton.setOnClickListener(v -> mOnRemove.onRemove(fileName));
        return convertView;
    }
}
