/*
 * Shows one locally stored work order for a mechanic to edit and submit. onCreate loads it by the
 * id that create puts in the arguments, and every later step reads that same mWorkOrder. initViews
 * fills the screen and wires the state selector, date pickers, receipt photos, parts picker and
 * cost fields, and edits land in mWorkOrder or in mRecipeFile, mRecipeFileChanged, mPartsList and
 * mCurrState. Submit checks dates and the saved signature, saves, and runs UpdateWorkOrderTask,
 * whose observer stores parts and returns to WorkOrderScheduledFragment. A back press posts the
 * order's parts to the work order service.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.app.gorillasafety.R;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.makeramen.roundedimageview.RoundedImageView;
import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.PartDetails;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatrack.model.database.WorkOrderState;
import com.syrabex.gorillatrack.model.network.InventoryItem;
import com.syrabex.gorillatrack.model.network.WorkOrderInventory;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.driverscreens.setuprules.dialogs.DialogSignature;
import com.syrabex.gorillatracks.helpers.WorkOrderHelper;
import com.syrabex.gorillatracks.mechanicscreens.workorders.tasks.DownloadReceiptsTasks;
import com.syrabex.gorillatracks.mechanicscreens.workorders.tasks.UpdateWorkOrderTask;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.image.ImageModificationOptions;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.AssetType;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.EnumTitleMatcher;
import com.syrabex.gorillatracks.utils.FirebaseUtils;
import com.syrabex.gorillatracks.utils.KeyboardHelper;
import com.syrabex.gorillatracks.utils.TextViewSwitcher;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.ResourceObserver;

import java.io.File;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class WorkOrderScheduledDetailsFragment extends ContentFragment {
    /**
     * Argument key for the work order id; the parts bundle sent to ShowPartsActivity reuses the
     * same key.
     */
    public static final String KEY_WORKORDER_ID = "workorderId";
    /**
     * PART_LIST and IMAGE_LIST key the parts list and the receipt name list in the intents
     * exchanged with ShowPartsActivity and ReceiptImageDetailsActivity; PART_LIST_BUNDLE keys the
     * bundle that wraps the parts list, both going out and coming back.
     */
    public static final String PART_LIST = "partList";
    public static final String IMAGE_LIST = "imageList";
    public static final String PART_LIST_BUNDLE = "partListBundle";
    /**
     * Request codes that onActivityResult uses to tell the camera, parts picker and receipt viewer
     * results apart.
     */
    private final static int REQUEST_IMAGE_CAPTURE = 1;
    private final static int ADD_PARTS_REQUEST = 2;
    private final static int SHOW_IMAGE_REQUEST = 11;

    /**
     * Pattern ".##" keeps at most two fraction digits and no forced integer digit. For example,
     * 3.456 formats as "3.46", 19.0 as "19" and 0.5 as ".5". The separator is always a point, as
     * Double.valueOf reads the fields back in any locale.
     */
    private static DecimalFormat decimalFormat = new DecimalFormat(".##", DecimalFormatSymbols.getInstance(Locale.US));
    //view
    private TextView mBeginDateEditText;
    private TextView mEndDateEditText;
    private EditText mCostEdit;
    private EditText mEditConcern;
    private EditText mEditCause;
    private EditText mEditCorrection;
    private EditText mNotes;
    private EditText mMileageEdit;
    private EditText mLabourCostEdit;
    private EditText mPartsCost;
    private Button mAddPartBtn;
    private TextView mPartsNames;

    private LinearLayout mConcernLayout;
    private LinearLayout mCauseLayout;
    private LinearLayout mCorrectionLayout;
    private LinearLayout mNotesLayout;
    private ScrollView mainScrollView;
    private ScrollView childScrollView;
    //vars
    private WorkOrder mWorkOrder;
    /**
     * Receipt image entries, newest last: local file names, or entries containing "http" that
     * still need downloading.
     */
    private ArrayList<String> mRecipeFile;
    /**
     * Set once the user adds, deletes or edits receipts. Only then does submit replace the order's
     * receipt list, and the flag is also handed to UpdateWorkOrderTask.
     */
    private boolean mRecipeFileChanged;
    private View mSectionView;
    private View mView;
    /**
     * Working copy of the parts, made of objects separate from the order's own part collection.
     * The parts picker result replaces it, and after a submit it is stored as part rows.
     */
    private ArrayList<PartDetails> mPartsList;
    /**
     * State applied on submit. onCreate sets it from the loaded order, with SCHEDULED used for a
     * null state, and the state selector overwrites it.
     */
    private WorkOrderState mCurrState = WorkOrderState.SCHEDULED;

    /**
     * Builds the fragment with the id in its arguments; onCreate needs that id to find the order.
     */
    public static WorkOrderScheduledDetailsFragment create(long workOrderId) {
        WorkOrderScheduledDetailsFragment fragment = new WorkOrderScheduledDetailsFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_WORKORDER_ID, workOrderId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * True for any text Double.parseDouble accepts, such as " 2.5 " or "1e3"; empty text gives
     * false. Callers rule out null first, because parseDouble throws NullPointerException on null
     * rather than NumberFormatException.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the order before any view is built, since initViews and every listener read
        // mWorkOrder. A SQLException leaves it null.
        long workOrderId = getArguments().getLong(KEY_WORKORDER_ID);

        try {
            mWorkOrder = DatabaseProvider.getInstance().getWorkOrderDao().queryForId(workOrderId);
            if(mWorkOrder.getState() != null)
                mCurrState = mWorkOrder.getState();
            else
                mCurrState = WorkOrderState.SCHEDULED;
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates through the activity's inflater, fills every field, then scrolls to the top so
        // the form opens at its header.
        mView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_workorder_scheduled_details, container, false);

        initViews(mView);
        ScrollView scrollView = mView.findViewById(R.id.workOrderScrollView);
        scrollView.fullScroll(View.FOCUS_UP);
        return mView;
    }

    /**
     * Fills each view from mWorkOrder and wires its listeners, so it depends on onCreate having
     * loaded the order.
     */
    private void initViews(View view) {
        ((TextView)view.findViewById(R.id.txt_workorder_id)).setText("WORK ORDER #" + mWorkOrder.getId());

        TextView txtUnitId = view.findViewById(R.id.txt_unit_id);

        TextView txtVehicleType = view.findViewById(R.id.txt_vehicle_type);
        txtVehicleType.setText(EnumTitleMatcher
                .getInstance()
                .getWorkorderServiceTypeText(mWorkOrder.getServiceType()));

        TextView txtDriverName = view.findViewById(R.id.txt_driver_name);
        txtDriverName.setText(mWorkOrder.getReporterName());

        TextView txtVIN = view.findViewById(R.id.txt_vin);

        // Any unit type other than the vehicle value (compared ignoring case) shows the trailer's
        // name and VIN, and an empty type counts as other. A null type or the vehicle value shows
        // the vehicle instead, taken from the inspection when one is attached and otherwise from
        // the order.
        if (mWorkOrder.getUnitType() != null && (mWorkOrder.getUnitType() == null || "".equals(mWorkOrder.getUnitType()) || !mWorkOrder.getUnitType().equalsIgnoreCase(AssetType.VEHICLE.getValue()))){
            txtUnitId.setText(mWorkOrder.getTrailer().getName());
            txtVIN.setText(mWorkOrder.getTrailer().getVIN());
        }
        else {
            if (mWorkOrder.getInspection() != null) {
                txtUnitId.setText(mWorkOrder.getInspection().getVehicle().getName());
                txtVIN.setText(mWorkOrder.getInspection().getVehicle().getVIN());
            } else {
                txtUnitId.setText(mWorkOrder.getVehicle().getName());
                txtVIN.setText(mWorkOrder.getVehicle().getVIN());
            }
        }

        mainScrollView = (ScrollView) view.findViewById(R.id.workOrderScrollView);
        // The scroll view is made focusable and takes focus only when none of its children want
        // it.
        mainScrollView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        mainScrollView.setFocusable(true);
        mainScrollView.setFocusableInTouchMode(true);

        mConcernLayout = (LinearLayout) view.findViewById(R.id.lyt_concern);
        mCauseLayout = (LinearLayout) view.findViewById(R.id.lyt_cause);
        mCorrectionLayout = (LinearLayout) view.findViewById(R.id.lyt_correction);
        mNotesLayout = (LinearLayout) view.findViewById(R.id.lyt_notes);

        mEditConcern = (EditText) view.findViewById(R.id.edit_concern);
        mEditCause = (EditText) view.findViewById(R.id.edit_cause);
        mEditCorrection = (EditText) view.findViewById(R.id.edit_correction);
        mNotes = (EditText) view.findViewById(R.id.edit_notes);

        // Each section layout is tappable as a whole: a tap anywhere in it focuses its text field
        // and puts the cursor after the last character.
        mConcernLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditConcern.requestFocus();
                mEditConcern.setSelection(mEditConcern.getText().length());
            }
        });

        mCauseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditCause.requestFocus();
                mEditCause.setSelection(mEditCause.getText().length());
            }
        });

        mCorrectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditCorrection.requestFocus();
                mEditCorrection.setSelection(mEditCorrection.getText().length());
            }
        });

        mNotesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNotes.requestFocus();
                mNotes.setSelection(mNotes.getText().length());
            }
        });

        mMileageEdit = (EditText) view.findViewById(R.id.edit_mileage);
        // Same unit type test as above. A non-vehicle unit hides the odometer row. A vehicle shows
        // the stored mileage as read-only text, which submit still writes back.
        if(mWorkOrder.getUnitType()!=null && (mWorkOrder.getUnitType() == null || "".equals(mWorkOrder.getUnitType()) || !mWorkOrder.getUnitType().equalsIgnoreCase(AssetType.VEHICLE.getValue()))){
            LinearLayout odometerLayout = view.findViewById(R.id.layout_odometer);
            odometerLayout.setVisibility(View.GONE);
        }else{
            mMileageEdit.setText(mWorkOrder.getMileage());
            mMileageEdit.setClickable(false);
            mMileageEdit.setCursorVisible(false);
            mMileageEdit.setFocusable(false);
            mMileageEdit.setFocusableInTouchMode(false);
        }
        mCostEdit = (EditText) view.findViewById(R.id.edit_cost);
        mCostEdit.setText(formatCost(mWorkOrder.getCost()));
        // With parts inventory on, the total is derived from labour plus parts. The field is
        // therefore read-only, and the labour watcher and the parts result fill it.
        if(new PreferencesHelper(getActivity()).isPartsInventoryEnabled()){
            mCostEdit.setClickable(false);
            mCostEdit.setCursorVisible(false);
            mCostEdit.setFocusable(false);
            mCostEdit.setFocusableInTouchMode(false);
        }


        mLabourCostEdit = (EditText) view.findViewById(R.id.edit_labour_cost);
        // Only a fresh view reloads receipts from the order. Once the user has changed them, the
        // edited list in this field survives the view being built again.
        if (!mRecipeFileChanged)
            mRecipeFile = mWorkOrder.getRecipeImage();
        setaddRecipeClickListener(view.findViewById(R.id.lyt_photo_row));

        mSectionView = view.findViewById(R.id.lyt_photo_row);
        boolean shoulddownloadphotos = false;
        // A single entry containing "http" is enough to run the download task, which redraws the
        // row when done. Otherwise the row is drawn from the local names straight away.
        for(String rec:mRecipeFile)
        {
            if(rec.contains("http"))
            {
                shoulddownloadphotos = true;
                break;
            }

        }

        if(shoulddownloadphotos)
            downloadReceipts();
        else
            updateRecipeControls(mSectionView);

        // The creation date shows as "-" when the order has none.
        TextView dateReported = view.findViewById(R.id.txt_reported_date);
        if (mWorkOrder.getCreateDate() != null)
            dateReported.setText(DateFormatter.getDateFormatForTextView(DateFormatter.getDateFromDateStr(mWorkOrder.getCreateDate())));
        else
            dateReported.setText("-");

        ImageView vs_img_new = (ImageView) view.findViewById(R.id.img_new);
        ImageView vs_img_wait = (ImageView) view.findViewById(R.id.img_wait);
        ImageView vs_img_progress = (ImageView) view.findViewById(R.id.img_progress);
        ImageView vs_img_done = (ImageView) view.findViewById(R.id.img_done);

        // Three Spanish locale strings get Spanish versions of the four state images; every other
        // locale keeps the images set in the layout.
        if(Locale.getDefault().toString().equalsIgnoreCase("es_ES") ||
                Locale.getDefault().toString().equalsIgnoreCase("es_US") ||
                Locale.getDefault().toString().equalsIgnoreCase("es_MX"))
        {
            vs_img_new.setImageResource(R.drawable.ic_state_new_spanish);
            vs_img_wait.setImageResource(R.drawable.ic_state_wait_spanish);
            vs_img_progress.setImageResource(R.drawable.ic_state_progress_spanish);
            vs_img_done.setImageResource(R.drawable.ic_state_done_spanish);
        }

        // Maps the stored state to its index among the four state images, in the same order as the
        // selector below; a null state stays -1.
        int state = -1;
        if(mWorkOrder.getState()!=null) {
            switch (mWorkOrder.getState()) {
                case SCHEDULED:
                    state = 0;
                    break;
                case AWAITING_PARTS:
                    state = 1;
                    break;
                case IN_PROGRESS:
                    state = 2;
                    break;
                case COMPLETED:
                    state = 3;
                    break;
            }
        }
        else
            state = -1;

        TextViewSwitcher.create(
                new View[]{vs_img_new, vs_img_wait, vs_img_progress, vs_img_done},
                state,
                new TextViewSwitcher.OnSelected() {
                    @Override
                    public void onItemSelected(int selectedIndex) {
                        // Each pick is written into both mCurrState and the order at once, so a
                        // later submit or back press sees it even before anything is saved.
                        switch (selectedIndex) {
                            case 0:
                                mCurrState = WorkOrderState.SCHEDULED;
                                break;
                            case 1:
                                mCurrState = WorkOrderState.AWAITING_PARTS;
                                break;
                            case 2:
                                mCurrState = WorkOrderState.IN_PROGRESS;
                                break;
                            case 3:
                                mCurrState = WorkOrderState.COMPLETED;
                                break;
                        }
                        mWorkOrder.setState(mCurrState);
                    }

                    @Override
                    public void onSameItem(int selectedIndex) {

                    }
                });

        // The report link opens the inspection PDF and the photo link opens the inspection photos,
        // through the listeners defined further down.
        view.findViewById(R.id.txt_view_inspect_report).setOnClickListener(mLinkClickListener);
        view.findViewById(R.id.txt_view_inspect_photoes).setOnClickListener(mPhotoClickListener);

        mBeginDateEditText = (TextView) view.findViewById(R.id.edit_begin_date);
        mEndDateEditText = (TextView) view.findViewById(R.id.edit_end_date);

        view.findViewById(R.id.btn_submit).setOnClickListener(mButtonSubmitClickListener);

        String beginDate = mWorkOrder.getBeginDate();
        String endDate = mWorkOrder.getEndDate();
        // Default date for either picker while the order has no date of its own.
        final Calendar calendar = RulesHolder.getInstance().getCalendar();
        if (WorkOrderHelper.isDateInstalled(beginDate)) {
            mBeginDateEditText.setText(DateFormatter.getDateFormatForTextView(DateFormatter.getDateFromDateStr(beginDate)));
        }
        mBeginDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the stored begin date when one is set. That date is read
                // again at each tap, so a newly picked date is the one reopened.
                Calendar tmpCalendar = calendar;
                if (WorkOrderHelper.isDateInstalled(mWorkOrder.getBeginDate())) {
                    tmpCalendar = DateFormatter.getDateFromDateStr(mWorkOrder.getBeginDate());
                }
                int calendarYear = tmpCalendar.get(Calendar.YEAR);
                int calendarMonth = tmpCalendar.get(Calendar.MONTH);
                int calendarDay = tmpCalendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, final int year, final int month, final int day) {
                        // Builds a yyyy-MM-dd string from the picker, whose month is zero-based:
                        // month 0 and day 5 become "-01-" and "-05". The string is stored on the
                        // order and shown reformatted through DateFormatter.
                        String date = year + "-" + ((month + 1) < 10 ? "0" : "") + (month + 1) + "-" + (day < 10 ? "0" : "") + day;
                        mWorkOrder.setBeginDate(date);
                        mBeginDateEditText.setText(DateFormatter.getDateFormatForTextView(DateFormatter.getDateFromDateStr(date)));
                        mBeginDateEditText.setTextColor(getResources().getColor(R.color.main_white));

                    }
                };

                DatePickerDialog dialog = new DatePickerDialog(getActivity(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert, myDateListener, calendarYear, calendarMonth, calendarDay);
                dialog.show();
            }
        });

        if (WorkOrderHelper.isDateInstalled(endDate)) {
            mEndDateEditText.setText(DateFormatter.getDateFormatForTextView(DateFormatter.getDateFromDateStr(endDate)));
        }
        mEndDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the begin date, for the end date; submit later checks the two dates
                // against the creation date.
                Calendar tmpCalendar = calendar;
                if (WorkOrderHelper.isDateInstalled(mWorkOrder.getEndDate())) {
                    tmpCalendar = DateFormatter.getDateFromDateStr(mWorkOrder.getEndDate());
                }
                int calendarYear = tmpCalendar.get(Calendar.YEAR);
                int calendarMonth = tmpCalendar.get(Calendar.MONTH);
                int calendarDay = tmpCalendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, final int year, final int month, final int day) {
                        String date = year + "-" + ((month + 1) < 10 ? "0" : "") + (month + 1) + "-" + (day < 10 ? "0" : "") + day;
                        mWorkOrder.setEndDate(date);
                        mEndDateEditText.setText(DateFormatter.getDateFormatForTextView(DateFormatter.getDateFromDateStr(date)));
                        mEndDateEditText.setTextColor(getResources().getColor(R.color.main_white));
                    }
                };

                DatePickerDialog dialog = new DatePickerDialog(getActivity(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert, myDateListener, calendarYear, calendarMonth, calendarDay);
                dialog.show();

            }
        });


        mAddPartBtn = (Button)view.findViewById(R.id.btn_add_part);
        mPartsNames = (TextView)view.findViewById(R.id.part_names);
        mPartsCost = (EditText) view.findViewById(R.id.edit_parts_cost);

        // Copies each part from its id, name, quantity and price, so edits made in the picker
        // never touch the order's own part objects.
        mPartsList = new ArrayList<>();
        if (mWorkOrder.getParts() != null && mWorkOrder.getParts().size() > 0) {
            for(PartDetails part : mWorkOrder.getParts()) {
                mPartsList.add(new PartDetails(part.getPartId(), part.getPartName(), part.getPartQuantity(), part.getPartPrice()));
            }
        }

        mAddPartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),ShowPartsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putLong(KEY_WORKORDER_ID, mWorkOrder.getId());
                // The list travels as a Serializable extra inside a bundle, and onActivityResult
                // reads the picked list back under the same keys.
                bundle.putSerializable(PART_LIST, mPartsList);
                intent.putExtra(PART_LIST_BUNDLE, bundle);
                startActivityForResult(intent, ADD_PARTS_REQUEST);
            }
        });

        // Without parts inventory, the labour, parts and add-part rows are hidden and the total
        // cost is typed by hand. With it, those rows are filled and the labour watcher keeps the
        // total current.
        if(!new PreferencesHelper(getActivity()).isPartsInventoryEnabled()){
            View laborCost = view.findViewById(R.id.lyt_labour_cost);
            laborCost.setVisibility(View.GONE);
            View partsCost = view.findViewById(R.id.lyt_parts_cost);
            partsCost.setVisibility(View.GONE);
            View addParts = view.findViewById(R.id.lyt_add_parts);
            addParts.setVisibility(View.GONE);
        }
        else {
            mLabourCostEdit.setText(formatCost(mWorkOrder.getLabourCost()));
            mPartsCost.setText(formatCost(mWorkOrder.getPartsCost()));
            if(mPartsList != null && mPartsList.size() > 0) {
                // Part names are summarised briefly: one part shows its name, two show "A,B", and
                // five show the first name followed by " and 4 other parts". A null name shows as
                // empty.
                if (mPartsList.size() == 1) {
                    mPartsNames.setText(formatText(mPartsList.get(0).getPartName()));
                } else if (mPartsList.size() == 2) {
                    mPartsNames.setText(formatText(mPartsList.get(0).getPartName()) + "," + formatText(mPartsList.get(1).getPartName()));
                } else {
                    mPartsNames.setText(formatText(mPartsList.get(0).getPartName()) + " and " + (mPartsList.size() - 1) + " other parts");
                }
            }
            else {
                mPartsNames.setText("");
            }
            setTextWatcherForLabourCost();
        }

        mNotes.setText(mWorkOrder.getNote());

        mEditConcern.setText(mWorkOrder.getConcern());
        mEditCause.setText(mWorkOrder.getCause());
        mEditCorrection.setText(mWorkOrder.getCorrection());
    }

    @Override
    public void onResume() {
        super.onResume();
        // On each resume, focus leaves the notes, the form scrolls to the very top and focus moves
        // to the labour cost field.
        if(mNotes.hasFocus())
            mNotes.clearFocus();

        ScrollView scrollView = mView.findViewById(R.id.workOrderScrollView);
        scrollView.fullScroll(View.FOCUS_UP);
        scrollView.scrollTo(0, 0);
        mLabourCostEdit.requestFocus();
    }

    /**
     * Keeps the total cost equal to the parts cost field plus the typed labour cost whenever the
     * labour text changes.
     */
    private void setTextWatcherForLabourCost() {
        mLabourCostEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.d("LabourCost TextWatcher", editable.toString().trim());
                // Parts "12.5" with labour "7.25" give 19.75, shown as "19.75". Blank or
                // non-numeric labour counts as 0, and a sum of zero or less shows "0.0" through
                // formatCost.
                double total = (mPartsCost.getText().toString() != null ? Double.valueOf(mPartsCost.getText().toString()) : 0.0)
                                + (editable != null && editable.toString().trim().length() != 0 && isNumeric(editable.toString().trim()) ? Double.valueOf(editable.toString().trim()) : 0.0);
                mCostEdit.setText(formatCost(total));
            }
        });
    }

    /** Stores mPartsList as this work order's part rows, which a resend sends. */
    private void storeParts() {
         try {
            // Deletes every part row linked to this order first, so parts removed in the picker
            // disappear. A failed delete is printed and the inserts still run.
            DeleteBuilder<PartDetails,Long> deleteBuilder = DatabaseProvider.getInstance().getPartsDao().deleteBuilder();
            deleteBuilder.where().eq("idWorkOrder", mWorkOrder.getId());
            deleteBuilder.delete();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        for(PartDetails part : mPartsList) {
            try {
                // Links each part to this order, so the row carries its work order id before it is
                // inserted.
                part.setWorkorder(mWorkOrder);
                DatabaseProvider.getInstance().getPartsDao().createIfNotExists(part);
             }
            catch (SQLException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the UpdateWorkOrderTask result. True stores the parts, reloads the order and
     * rebuilds mPartsList from it. False or an error stores the parts and marks the order for
     * resend before saving it. Each path then opens WorkOrderScheduledFragment, except when that
     * resend save throws.
     */
    private ResourceObserver<? super Boolean> getOnScheduledObserver() {
        return new ResourceObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                if (aBoolean) {
                    storeParts();
                    try {
                        // Refresh reloads the order's fields and part collection from the
                        // database, so mPartsList is rebuilt from the stored rows rather than from
                        // the picker's objects.
                        DatabaseProvider.getInstance().getWorkOrderDao().refresh(mWorkOrder);
                        mPartsList.clear();
                        if (mWorkOrder.getParts() != null && mWorkOrder.getParts().size() > 0){
                            for(PartDetails part : mWorkOrder.getParts()) {
                                mPartsList.add(new PartDetails(part.getPartId(), part.getPartName(), part.getPartQuantity(), part.getPartPrice()));
                            }
                        }
                    }
                    catch (SQLException e) {
                        e.printStackTrace();
                    }
                    startFragment(new WorkOrderScheduledFragment());
                }
                else if(mWorkOrder!=null) {
                    storeParts();
                    mWorkOrder.setResend(true);
                    try {
                        DatabaseProvider.getInstance().getWorkOrderDao().update(mWorkOrder);
                        startFragment(new WorkOrderScheduledFragment());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // The progress shown by submit is hidden here, because in RxJava onComplete does
                // not follow an error.
                hideProgress();
                if (mWorkOrder != null) {
                    storeParts();
                    mWorkOrder.setResend(true);
                    try {
                        DatabaseProvider.getInstance().getWorkOrderDao().update(mWorkOrder);
                        startFragment(new WorkOrderScheduledFragment());
                    } catch (SQLException e2) {
                        e2.printStackTrace();
                    }
                }
            }

            @Override
            public void onComplete() {
                // Hides the progress after a successful run; the true branch of onNext leaves it
                // showing until this point.
                hideProgress();
            }
        };
    }

    /**
     * Submit handler. mOnSignature also runs it, with a null view, once a signature has been
     * saved.
     */
    private View.OnClickListener mButtonSubmitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() == null)
                return;

            // The begin and end dates are checked against each other and the creation date. A
            // failure shows an alert and saves nothing.
            if (!WorkOrderHelper.isCorrectDate(mWorkOrder.getBeginDate(), mWorkOrder.getEndDate(), mWorkOrder.getCreateDate())) {
                DialogHelper.showAlert(getActivity(), getString(R.string.workorder_dialog_bad_date_title),
                        getString(R.string.workorder_dialog_bad_date_message));
                return;
            }

            //Check Signature
            String signature = new PreferencesHelper(getActivity()).getCurrentSignature();
            // A missing or empty stored signature opens the signature dialog and stops here.
            // mOnSignature, registered through DialogSignature in onStart, calls this handler
            // again when its broadcast arrives.
            if (signature == null || signature.length() <= 0){
                DialogSignature dialogSignature = new DialogSignature();
                dialogSignature.show(getFragmentManager(), DialogSignature.class.getName());
                return;
            }
            else {
                try {
                    // The event text carries the order's state as it stands, which the selector
                    // has already updated whenever a state was picked.
                    FirebaseUtils.logEvent("WorkOrderScheduledDetailsFragment","Changed repair status of " + mWorkOrder.getId() + " to " + mWorkOrder.getState(),"changed_repair_status");
                    if(mWorkOrder.getState() == WorkOrderState.COMPLETED){
                        FirebaseUtils.logEvent("WorkOrderScheduledDetailsFragment","Completed Work Order " + mWorkOrder.getId(),"completed_work_order");
                    }
                    // A null stored state that was never picked becomes SCHEDULED here, the
                    // default that onCreate gave mCurrState.
                    mWorkOrder.setState(mCurrState);
                    Double cost = 0.0;
                    Double partsCost = 0.0;
                    Double labourCost = 0.0;

                    String inputCostValue = mCostEdit.getText().toString();
                    // With inventory on, the total is labour plus parts, each parsed with
                    // non-numeric text counted as 0: "40" and "15.5" give 55.5. Without it, the
                    // typed total is used and labour and parts are saved as 0.0. Unparseable total
                    // text leaves the cost at 0.0 and shows "0.0".
                    if(new PreferencesHelper(getActivity()).isPartsInventoryEnabled()) {
                        labourCost = formatCost(mLabourCostEdit.getText().toString());
                        partsCost = formatCost(mPartsCost.getText().toString());
                        try {
                            cost = labourCost + partsCost;
                        } catch (NumberFormatException ex) {
                            try {
                                cost = labourCost + partsCost;
                            } catch (NumberFormatException exToo) {
                                mCostEdit.setText("0.0");
                            }
                        }
                    }
                    else {
                        try {
                            cost = Double.valueOf(inputCostValue);
                        } catch (NumberFormatException ex) {
                            try {
                                cost = Double.valueOf(inputCostValue);
                            } catch (NumberFormatException exToo) {
                                mCostEdit.setText("0.0");
                            }
                        }
                    }

                    mWorkOrder.setCost(cost);
                    mWorkOrder.setLabourCost(labourCost);
                    mWorkOrder.setPartsCost(partsCost);

                    mWorkOrder.setNote(mNotes.getText().toString());
                    mWorkOrder.setConcern(mEditConcern.getText().toString());
                    mWorkOrder.setCause(mEditCause.getText().toString());
                    mWorkOrder.setCorrection(mEditCorrection.getText().toString());

                    // The receipt list is written only when it has changed; otherwise the stored
                    // entries stay as they are.
                    if (mRecipeFileChanged)
                        mWorkOrder.setRecipeImage(mRecipeFile);

                    mWorkOrder.setMileage(mMileageEdit.getText().toString());
                    // Update writes the edits, and refresh reloads the row before the task is
                    // built from the order id.
                    DatabaseProvider.getInstance().getWorkOrderDao().update(mWorkOrder);
                    DatabaseProvider.getInstance().getWorkOrderDao().refresh(mWorkOrder);
                    showProgress();
                    // The task gets the id, whether receipts changed, and mPartsList. Its
                    // subscription is tracked through addSubscription, and its result goes to
                    // getOnScheduledObserver.
                    addSubscription(UpdateWorkOrderTask.createTask(mWorkOrder.getId(),
                            mRecipeFileChanged,
                            getActivity(), mPartsList), getOnScheduledObserver());
                }
                catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private View.OnClickListener mPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() == null)
                return;

            // Opens the inspection photo viewer only when the order has an inspection with at
            // least one file; otherwise an alert says there are no photos.
            if (mWorkOrder.getInspection() != null && Inspection.getAllFilesList(mWorkOrder.getInspection()).size() > 0)
                startFragmentWithStacking(ShowImagesFragment.create(mWorkOrder.getInspection().getId()));
            else{
                DialogHelper.showAlert(getActivity(),
                        getString(R.string.workorder_dialog_nophotoes_title),
                        getString(R.string.workorder_dialog_nophotoes_message));
            }

        }
    };

    /**
     * Downloads receipts given as addresses while showing progress. On success, the receipt list
     * is taken afresh from the order before the row is redrawn.
     */
    private void downloadReceipts() {
        showProgress(getString(R.string.downloading_receipts));
        addSubscription(DownloadReceiptsTasks.createTask(mWorkOrder, mRecipeFile, getActivity()), new ResourceObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                hideProgress();
                mRecipeFile = mWorkOrder.getRecipeImage();
                updateRecipeControls(mSectionView);
            }

            @Override
            public void onError(Throwable e) {
                // The receipts not downloaded keep their addresses and are drawn as they are.
                hideProgress();
                updateRecipeControls(mSectionView);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    private void setaddRecipeClickListener(View section) {
        section.findViewById(R.id.btn_add_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCameraPermissions();
            }
        });
    }

    /**
     * Draws the receipt row from mRecipeFile: the newest entry's thumbnail, plus a delete button
     * for a single receipt or a "+N" badge for more. An empty or null list hides the photo.
     * Returns early when detached, since thumbnails need the activity.
     */
    private void updateRecipeControls(final View section) {
        if (getActivity() == null)
            return;

        if (mRecipeFile != null && !mRecipeFile.isEmpty()) {
            String fileName = mRecipeFile.get(mRecipeFile.size() - 1);
            //show image
            section.findViewById(R.id.receipt_line_item).findViewById(R.id.lyt_photo).setVisibility(View.VISIBLE);
            final RoundedImageView imageView = (RoundedImageView) section.findViewById(R.id.receipt_line_item).findViewById(R.id.img_photo);
            imageView.setImageURI(FilesHelper.getImageThumb(getActivity(), fileName));

            if (mRecipeFile.size() == 1) {
                section.findViewById(R.id.receipt_line_item).findViewById(R.id.imageCount).setVisibility(View.GONE);
                section.findViewById(R.id.receipt_line_item).findViewById(R.id.image_count_bg).setVisibility(View.GONE);
                section.findViewById(R.id.receipt_line_item).findViewById(R.id.deleteView).setVisibility(View.VISIBLE);
                section.findViewById(R.id.receipt_line_item).findViewById(R.id.deleteView).findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mRecipeFileChanged = true;
                        // With one receipt, index 0 is the one shown. Removing it flags the change
                        // and redraws the row, which hides the photo.
                        mRecipeFile.remove(0);
                        updateRecipeControls(section);
                    }
                });
            } else {
                section.findViewById(R.id.receipt_line_item).findViewById(R.id.image_count_bg).setVisibility(View.VISIBLE);
                section.findViewById(R.id.receipt_line_item).findViewById(R.id.imageCount).setVisibility(View.VISIBLE);
                section.findViewById(R.id.receipt_line_item).findViewById(R.id.deleteView).setVisibility(View.GONE);
                // The badge counts receipts beyond the one shown: four receipts give "+3".
                // Deleting is left to the details page in this case.
                final int extras = mRecipeFile.size() - 1;
                String countText = String.format(Locale.getDefault(), "+%d", extras);
                TextView countTextView = (TextView) section.findViewById(R.id.receipt_line_item).findViewById(R.id.imageCount);
                countTextView.setText(countText);
            }

            section.findViewById(R.id.receipt_line_item).findViewById(R.id.lyt_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startImageDetailsPage();
                }
            });
        } else {
            section.findViewById(R.id.receipt_line_item).findViewById(R.id.lyt_photo).setVisibility(View.GONE);
        }
    }

    /**
     * Sends the full receipt list to the details page; a RESULT_OK reply brings back the edited
     * list under IMAGE_LIST.
     */
    private void startImageDetailsPage() {
        Intent intent = new Intent(getActivity(), ReceiptImageDetailsActivity.class);
        intent.putStringArrayListExtra(IMAGE_LIST, mRecipeFile);
        startActivityForResult(intent, SHOW_IMAGE_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera wrote into the temp file passed in checkCameraPermissions. That file is
        // renamed and resized under a new name. On success, its thumbnail is saved, the name is
        // appended as the newest receipt and the row is redrawn.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            if (getActivity() == null)
                return;

            File file = FilesHelper.getFullImageTempFile(getActivity());
            String fileName = FilesHelper.getFileName();
            Observable<ImageModificationOptions> subscription = FilesHelper.renameResizeImageFile(getContext(), file, fileName, new ImageModificationOptions());

            if (subscription == null) {
                Log.e("Image resize", "failed to create image resize observable");
            } else {
                subscription.subscribe(new Observer<ImageModificationOptions>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(ImageModificationOptions imageFile) {
                        try {
                            FilesHelper.saveThumb(getActivity(), imageFile.getImageFile().getName());
                            if (mRecipeFile == null)
                                mRecipeFile = new ArrayList<>();
                            mRecipeFile.add(imageFile.getImageFile().getName());
                            mRecipeFileChanged = true;
                            updateRecipeControls(mView.findViewById(R.id.lyt_photo_row));
                        }
                        catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }


                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }

                });
            }
        }

        if (requestCode == SHOW_IMAGE_REQUEST && resultCode == Activity.RESULT_OK) {
            if (!isAdded())
                return;

            // Any RESULT_OK from the details page counts as a change. The returned list replaces
            // mRecipeFile, and a missing list is read as empty.
            mRecipeFileChanged = true;
            if (data.getExtras() != null) {
                mRecipeFile = data.getExtras().getStringArrayList(IMAGE_LIST);
                if (mRecipeFile == null)
                    mRecipeFile = new ArrayList<>();
                updateRecipeControls(mView.findViewById(R.id.lyt_photo_row));
            }
        }
        // The picker returns the full new list. Parts cost is the sum of price times quantity: 3
        // at 2.5 plus 1 at 10 gives 17.5, shown as "17.5". The typed labour is added to give the
        // total, and the costs and parts are set on the order, which is not saved yet.
        if(requestCode == ADD_PARTS_REQUEST && resultCode == Activity.RESULT_OK) {
            if (getActivity() == null)
                return;
            if (data.getExtras() != null) {
                Bundle bundle = data.getBundleExtra(PART_LIST_BUNDLE);
                mPartsList = (ArrayList<PartDetails>) bundle.getSerializable(PART_LIST);
                double cost = 0.0;
                if(mPartsList != null && mPartsList.size() > 0) {
                    if(mPartsList.size() == 1) {
                        mPartsNames.setText(formatText(mPartsList.get(0).getPartName()));
                    }
                    else if(mPartsList.size() == 2) {
                        mPartsNames.setText(formatText(mPartsList.get(0).getPartName()) + "," + formatText(mPartsList.get(1).getPartName()));
                    }
                    else {
                        mPartsNames.setText(formatText(mPartsList.get(0).getPartName()) + " and " + (mPartsList.size() -1) + " other parts");
                    }

                    double partsCost = 0.0;
                    for(PartDetails part : mPartsList) {
                        partsCost += part.getPartPrice() * part.getPartQuantity();
                    }
                    cost += partsCost;
                    mPartsCost.setText(decimalFormat.format(partsCost));
                    mWorkOrder.setPartsCost(partsCost);
                }
                else {
                    mPartsNames.setText("");
                    mPartsCost.setText("0.0");
                    mWorkOrder.setPartsCost(0.0);
                }
                cost += formatCost(mLabourCostEdit.getText().toString());
                mCostEdit.setText(formatCost(cost));
                mWorkOrder.setCost(cost);
                mWorkOrder.setParts(mPartsList);
            }
        }
    }

    /**
     * Re-enables the menu that onStart disabled and unregisters the signature receiver that
     * onStart registered, keeping the two calls paired.
     */
    @Override
    public void onStop() {
        super.onStop();
        setMenuEnabled(true);
        if (getActivity() != null)
            getActivity().unregisterReceiver(mOnSignature);
    }

    /**
     * Disables the menu while the form is shown and listens for the signature broadcast until
     * onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        setMenuEnabled(false);
        if (getActivity() != null)
            DialogSignature.registerLIstener(getActivity(), mOnSignature);
    }

    /**
     * Asks for the camera permission through TedPermission. Once it is granted, the camera starts
     * writing straight into the temp file that onActivityResult reads. A denial does nothing here
     * beyond the denied message set below.
     */
    private void checkCameraPermissions() {
        final PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // When no app can take the photo, an error alert is shown instead.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // The temp file is shared through the FileProvider authority formed from the
                    // package name plus ".fileprovider".
                    Uri fileUri = FileProvider.getUriForFile(
                            getActivity(),
                            getActivity()
                                    .getApplicationContext()
                                    .getPackageName() + ".fileprovider", FilesHelper.getFullImageTempFile(getActivity()));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                    // On API 21 and below, each camera app that matches the intent is also granted
                    // read and write on the URI by package name, in addition to the flags on the
                    // intent.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            getActivity().grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }
                    startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
                }
                else {
                    DialogHelper.showAlert(getActivity(), getString(R.string.error), getString(R.string.camera_not_found));
                }
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
            }
        };

        TedPermission.with(getContext())
                .setPermissionListener(permissionlistener)
                .setDeniedMessage(getString(R.string.permission_denied_alert))
                .setPermissions(android.Manifest.permission.CAMERA)
                .check();
    }

    /**
     * Reruns submit when DialogSignature's broadcast arrives, so the save resumes once a signature
     * exists.
     */
    private BroadcastReceiver mOnSignature = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null)
                return;

            mButtonSubmitClickListener.onClick(null);
        }

    };

    private View.OnClickListener mLinkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the stored inspection PDF through FileProvider in an app the user chooses.
            // Having no PDF viewer, or no PDF name on the order, each shows its own alert.
            if (mWorkOrder.getInspectionPdf() != null){
                final File file = FilesHelper.getFileByName(getActivity(), mWorkOrder.getInspectionPdf());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(FileProvider.getUriForFile(getActivity(), getActivity()
                        .getApplicationContext().getPackageName() + ".fileprovider", file), "application/pdf");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent generatedintent = Intent.createChooser(intent, "Open File");
                try
                {
                    startActivity(generatedintent);
                }
                catch(ActivityNotFoundException e)
                {
                    DialogHelper.showAlert(getActivity(),
                            getString(R.string.workorder_dialog_nopdf_title),
                            getString(R.string.workorder_dialog_nopdf_message));
                }
            }
            else {
                DialogHelper.showAlert(getActivity(),
                        getString(R.string.workorder_dialog_nopdffile_title),
                        getString(R.string.no_reports_found));
            }
        }
    };



    @Override
    public int getTitle() {
        return R.string.fragment_mechanics_scheduled_workorder_details_title;
    }

    /**
     * Hides the keyboard and posts the order's current parts to the work order service in the
     * background. The parts come from the order itself, which a parts pick has set to mPartsList.
     * Returns false each time.
     */
    @Override
    public boolean onBackPress(boolean isButtonClicked) {
        if(getActivity() != null)
            KeyboardHelper.hideKeyboard(getActivity());
        WorkOrderInventory workOrderInventory = new WorkOrderInventory();
        workOrderInventory.setId(mWorkOrder.getId());
        List<InventoryItem>parts = new ArrayList<InventoryItem>();
        for(PartDetails part: mWorkOrder.getParts()){
            parts.add(new InventoryItem(part.getPartId(),part.getPartQuantity(),part.getPartName(),part.getPartPrice()));
        }
        workOrderInventory.setParts(parts);

        new SavePartTask().execute(workOrderInventory);
        return false;
    }

    /**
     * Null, zero and negative costs show as "0.0", so -5.0 gives "0.0". Other values use
     * decimalFormat, so 7.129 gives "7.13".
     */
    private String formatCost(Double cost)
    {
        if(cost==null || (cost!=null && (cost <= 0))){
            return "0.0";
        }
        return decimalFormat.format(cost);
    }

    /**
     * Null, blank and non-numeric text map to 0.0, as in the labour watcher.
     */
    private Double formatCost(String cost){
        if(cost==null || !isNumeric(cost))
        {
            cost  = "0.0";
        }
        return  Double.valueOf(cost);
    }

    /**
     * Null part names become empty text in the parts summary.
     */
    private String formatText(String str)
    {
        return str==null ? "" : str;
    }

    /**
     * Sends the inventory parts with a blocking network call off the main thread. An IOException
     * is printed, and nothing is reported back to the fragment.
     */
    private class SavePartTask extends AsyncTask<WorkOrderInventory, Void, Void> {

        @Override
        protected Void doInBackground(WorkOrderInventory... workOrderInventory) {
            try {
                NetworkProvider.getProvider().executeCallAndReturnResponse(
                        NetworkProvider.getProvider().getWorkOrderService().saveInventoryParts(workOrderInventory[0]));
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
