/*
 * Loads the inventory from the server, draws one row with a quantity field per part, and prefills
 * quantities from the selection already in the caller's bundle. The rows are kept in two lists
 * with the same index, and the save button walks them to build the new selection. The caller's
 * bundle is returned with only its part list replaced.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.gorillasafety.R;
import com.syrabex.gorillatrack.model.database.PartDetails;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.utils.DialogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks parts and their quantities from the company's inventory. Save hands the whole selection
 * back in the "partListBundle" result.
 */
public class ShowPartsActivity extends AppCompatActivity {
    private Bundle mBundle;
    /**
     * mInventory and mQuantities grow together in showInventory, so index i of one matches index i
     * of the other.
     */
    private final List<PartDetails> mInventory = new ArrayList<>();
    private final List<EditText> mQuantities = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_parts);
        mBundle = getIntent().getBundleExtra(WorkOrderScheduledDetailsFragment.PART_LIST_BUNDLE);
        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<PartDetails> selected = new ArrayList<>();
                // Only rows already drawn are read, so the selection holds just the parts shown on
                // screen.
                for (int i = 0; i < mInventory.size(); i++) {
                    String quantity = mQuantities.get(i).getText().toString().trim();
                    PartDetails part = mInventory.get(i);
                    // A blank or non-positive quantity drops the part: "3" adds it with quantity 3
                    // and the inventory's name and price, while "" or "0" leaves it out.
                    if (!quantity.isEmpty() && Integer.parseInt(quantity) > 0)
                        selected.add(new PartDetails(part.getPartId(), part.getPartName(), Integer.parseInt(quantity), part.getPartPrice()));
                }
                // Other keys the caller put in the bundle come back unchanged.
                mBundle.putSerializable(WorkOrderScheduledDetailsFragment.PART_LIST, selected);
                setResult(RESULT_OK, new Intent().putExtra(WorkOrderScheduledDetailsFragment.PART_LIST_BUNDLE, mBundle));
                finish();
            }
        });
        NetworkProvider provider = NetworkProvider.getProvider();
        provider.enqueueCall(provider.getWorkOrderService().getInventoryParts(), new ApiCallback<List<PartDetails>>() {
            @Override
            public void onSuccess(List<PartDetails> inventory) {
                showInventory(inventory);
            }

            @Override
            public void onFailure(ApiError error) {
                // On failure no rows are drawn.
                DialogHelper.showAlert(ShowPartsActivity.this, getString(R.string.error), error.getMessage());
            }
        });
    }

    private void showInventory(List<PartDetails> inventory) {
        List<PartDetails> chosen = (List<PartDetails>) mBundle.getSerializable(WorkOrderScheduledDetailsFragment.PART_LIST);
        ViewGroup list = findViewById(R.id.lyt_parts);
        for (PartDetails part : inventory) {
            View row = getLayoutInflater().inflate(R.layout.item_part, list, false);
            ((TextView) row.findViewById(R.id.txt_part_name)).setText(getString(R.string.parts_name_price, part.getPartName(), part.getPartPrice()));
            EditText quantity = row.findViewById(R.id.edit_part_quantity);
            // A chosen part whose id matches prefills the field with its quantity; if several
            // match, the last one wins, and a missing list prefills nothing.
            for (PartDetails used : chosen != null ? chosen : new ArrayList<PartDetails>()) {
                if (part.getPartId().equals(used.getPartId()))
                    quantity.setText(String.valueOf(used.getPartQuantity()));
            }
            mInventory.add(part);
            mQuantities.add(quantity);
            list.addView(row);
        }
    }
}
