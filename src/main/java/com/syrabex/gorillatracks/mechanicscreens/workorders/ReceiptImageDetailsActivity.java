/*
 * Lists the receipt file names passed in the "imageList" extra, each with a remove button, and
 * returns the shortened list under the same key.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.mechanicscreens.workorders.adapters.ImagesArrayAdapter;

import java.util.ArrayList;

/**
 * Shows a work order's receipts. Each removal hands the remaining list back as the result.
 */
public class ReceiptImageDetailsActivity extends AppCompatActivity {
    private static final String IMAGE_LIST = "imageList";

    private ArrayList<String> mImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_images);
        mImages = getIntent().getStringArrayListExtra(IMAGE_LIST);
        if (mImages == null)
            mImages = new ArrayList<>();
        // A one-element array lets the callback reach the adapter it is passed to, which is not
        // yet assigned while its constructor runs.
        final ImagesArrayAdapter[] adapter = new ImagesArrayAdapter[1];
        adapter[0] = new ImagesArrayAdapter(this, mImages, new ImagesArrayAdapter.OnRemove() {
            @Override
            public void onRemove(String fileName) {
                adapter[0].remove(fileName);
                // ArrayAdapter removes from the list it was built on, which is mImages, so the
                // result holds the files left; with no removal no result is set and the caller
                // gets RESULT_CANCELED.
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(IMAGE_LIST, mImages));
            }
        });
        ((ListView) findViewById(R.id.list_images)).setAdapter(adapter[0]);
    }
}
