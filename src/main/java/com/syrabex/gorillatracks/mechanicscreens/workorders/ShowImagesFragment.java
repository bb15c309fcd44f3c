/*
 * Looks up one inspection by the id in its arguments and lists every file it names with the shared
 * image adapter, without remove buttons.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.app.gorillasafety.R;
import com.j256.ormlite.dao.Dao;
import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.mechanicscreens.workorders.adapters.ImagesArrayAdapter;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The photos of an inspection.
 */
public class ShowImagesFragment extends ContentFragment {
    private static final String KEY_INSPECTION_ID = "inspectionId";

    /**
     * The id must not be null, because putLong unboxes it.
     */
    public static ShowImagesFragment create(Long inspectionId) {
        ShowImagesFragment fragment = new ShowImagesFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_INSPECTION_ID, inspectionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is the ListView itself, which is returned as the whole view.
        ListView listView = (ListView) inflater.inflate(R.layout.list_images, container, false);
        List<String> files = new ArrayList<>();
        try {
            Dao<Inspection, Long> dao = DatabaseProvider.getInstance().getDao(Inspection.class);
            // An unknown id leaves the list empty, as does a database error caught below.
            Inspection inspection = dao.queryForId(getArguments().getLong(KEY_INSPECTION_ID));
            if (inspection != null)
                files = Inspection.getAllFilesList(inspection);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // A null remover hides each row's remove button, so the photos can only be viewed.
        listView.setAdapter(new ImagesArrayAdapter(getActivity(), files, null));
        return listView;
    }

    @Override
    public int getTitle() {
        return R.string.workorder_view_photos;
    }
}
