/*
 * Binds each work order to a recycled list row that shows a unit name, a unit type label and a
 * service type text. getView inflates the row layout only for new rows and keeps its three text
 * views in a ViewHolder stored as the row's tag, so recycled rows skip the lookups. The unit shown
 * comes from the trailer, the inspection's vehicle or the work order's own vehicle, chosen by unit
 * type and by whether an inspection is attached, and each missing piece falls back to a dash.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.app.gorillasafety.R;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatracks.services.rules.AssetType;
import com.syrabex.gorillatracks.utils.EnumTitleMatcher;

/**
 * This is an ArrayAdapter used to show some workOrders on a ListView.
 */
public class WorkOrdersArrayAdapter extends ArrayAdapter<WorkOrder> {
    /**
     * Used only to get the LayoutInflater in getView.
     */
    private Context mContext;

    /**
     * WorkOrdersArrayAdapter constructor with params.
     * @param context - context
     * @param layoutId - layout id
     */
    public WorkOrdersArrayAdapter(Context context, int layoutId) {
        // getView below never uses layoutId; it always inflates its own row layout.
        super(context, layoutId);
        this.mContext = context;
    }

    /**
     * This method used for create and return inflated view of current WorkOrderListViewItem.
     * @param position - position
     * @param convertView - view
     * @param parent - parent
     * @return - inflated view of section
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        ViewHolder viewHolder = null;

        WorkOrder workOrder = getItem(position);

        // A null convertView means a new row; otherwise the row being recycled already carries its
        // holder as its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.listitem_mechanics_listview, null);
            viewHolder.mUnitIdTextView = convertView.findViewById(R.id.txt_unit_id);
            viewHolder.mVehicleTypeTextView = convertView.findViewById(R.id.txt_vehicle_type);
            viewHolder.mServiceType = convertView.findViewById(R.id.txt_service_type);
            // The else branch casts the tag back, so every row must be built here.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A null item returns the row untouched, so a recycled row keeps the previous item's
        // texts.
        if (workOrder == null) return convertView;

        // A missing unit type is treated as a vehicle
        if (workOrder.getUnitType() != null &&
                ("".equals(workOrder.getUnitType()) || !workOrder.getUnitType().equalsIgnoreCase(AssetType.VEHICLE.getValue()))) {
            // Reached for an empty unit type or any text not equal, ignoring case, to
            // AssetType.VEHICLE's value; a null unit type goes to the branches below.
            if(workOrder.getTrailer() != null) {
                viewHolder.mUnitIdTextView.setText(workOrder.getTrailer().getName());
                // Trailers get a fixed label from resources instead of a lookup by type.
                viewHolder.mVehicleTypeTextView.setText(R.string.trailer_type_title);
            } else {
                viewHolder.mUnitIdTextView.setText("-");
                viewHolder.mVehicleTypeTextView.setText("-");
            }
        } else if(workOrder.getInspection() != null) {
            // When an inspection is attached, its vehicle wins even if null, in which case dashes
            // are shown and the work order's own vehicle is ignored.
            Vehicle vehicle = workOrder.getInspection().getVehicle();
            if(vehicle != null) {
                viewHolder.mUnitIdTextView.setText(vehicle.getName());
                viewHolder.mVehicleTypeTextView.setText(EnumTitleMatcher.getInstance().getVehicleTypeName(vehicle.getType()));
            } else {
                viewHolder.mUnitIdTextView.setText("-");
                viewHolder.mVehicleTypeTextView.setText("-");
            }
        } else {
            // Used only when no inspection is attached.
            Vehicle vehicle = workOrder.getVehicle();
            if (vehicle != null) {
                viewHolder.mUnitIdTextView.setText(vehicle.getName());
                viewHolder.mVehicleTypeTextView.setText(EnumTitleMatcher.getInstance().getVehicleTypeName(vehicle.getType()));
            } else {
                viewHolder.mUnitIdTextView.setText("-");
                viewHolder.mVehicleTypeTextView.setText("-");
            }
        }
        // Each path sets all three texts, so a recycled row never shows a stale value.
        if (workOrder.getServiceType() != null) {
            viewHolder.mServiceType.setText(EnumTitleMatcher.getInstance().getWorkorderServiceTypeText(workOrder.getServiceType()));
        } else {
            viewHolder.mServiceType.setText("-");
        }

        return convertView;
    }

    /**
     * ViewHolder for WorkOrder ListView Item.
     */
    static class ViewHolder {
        /**
         * Filled once per inflated row and reused on every later bind.
         */
        public TextView mUnitIdTextView;
        public TextView mVehicleTypeTextView;
        public TextView mServiceType;
    }
}
