/*
 * Builds a dialog with a location field, a note field and category checkboxes. createBase sets
 * which category and flags apply, and setup supplies the prefilled address text and the OnValues
 * listener. onCreateDialog adds the checkboxes through addCheck, and addCheck records each one in
 * mChecks. The OK handler reads mChecks back to build the answer. OK reports through
 * OnValuesConfirmed. Cancel, back press and the Cancel button report through OnCancel via cancel.
 */
package com.syrabex.gorillatracks.driverscreens.driving.dilaogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Address;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.BaseContentFragmentHolderActivity;
import com.syrabex.gorillatracks.services.rules.ExceptionTypes;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks for the location, a note and the categories of a duty-status entry. The answer's map holds
 * every category except NONE, false where not offered or not checked.
 */
public class EnterInfoForLogDialog extends DialogFragment {

    public interface OnValues {
        void OnValuesConfirmed(String location, String note, HashMap<DriverStateModifier, Boolean> modifiers,
                               boolean isUserClickedToSameSate, boolean isBreakButton);

        void OnCancel();
    }

    /**
     * Chooses which checkboxes onCreateDialog offers; it must be set through createBase, since a
     * switch on a null enum throws.
     */
    private DriverStateModifier mModifier;
    private boolean mIsUserClickedToSameState;
    private boolean mIsBreakButton;
    private String mLocation;
    private OnValues mOnValues;
    /**
     * Holds only the categories actually offered; unoffered ones are absent and read as unchecked.
     */
    private final Map<DriverStateModifier, CheckBox> mChecks = new EnumMap<>(DriverStateModifier.class);

    public static EnterInfoForLogDialog createBase(DriverStateModifier modifier, boolean isUserClickedToSameState, boolean isBreakButton) {
        EnterInfoForLogDialog dialog = new EnterInfoForLogDialog();
        dialog.mModifier = modifier;
        dialog.mIsUserClickedToSameState = isUserClickedToSameState;
        dialog.mIsBreakButton = isBreakButton;
        return dialog;
    }

    /**
     * Must run before showing; the address becomes the location text that prefills the field.
     */
    public void setup(Address address, OnValues onValues) {
        mLocation = RulesHolder.getLocationFromAddress(address);
        mOnValues = onValues;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_enter_info, null);
        final EditText location = view.findViewById(R.id.edt_location);
        final EditText note = view.findViewById(R.id.edt_note);
        location.setText(mLocation);
        LinearLayout modifiers = view.findViewById(R.id.lyt_modifiers);
        RulesHolder rules = RulesHolder.getInstance();
        // A break button shows no categories, so every entry in the answer's map is false.
        if (!mIsBreakButton) {
            switch (mModifier) {
                case DRIVING_YARD_MOVES:
                    // The checkbox starts from RulesHolder's current yard-moves flag.
                    addCheck(modifiers, DriverStateModifier.DRIVING_YARD_MOVES, R.string.modifier_yard_moves, rules.getYM());
                    break;
                case DRIVING_PERSONAL_USE:
                    addCheck(modifiers, DriverStateModifier.DRIVING_PERSONAL_USE, R.string.modifier_personal_use, rules.getPC());
                    // The oil-field exemption is offered only when RulesHolder lists
                    // OilFieldException; it starts unchecked.
                    if (rules.getExceptionTypes().contains(ExceptionTypes.OilFieldException)) {
                        addCheck(modifiers, DriverStateModifier.OIL_FIELD_EXEMPTION, R.string.modifier_oil_field, false);
                    }
                    break;
                case ADVERSE_DRIVING_CONDITION:
                    // The adverse-condition box starts from RulesHolder's flag; the non-DOT and
                    // agricultural boxes start unchecked.
                    addCheck(modifiers, DriverStateModifier.ADVERSE_DRIVING_CONDITION, R.string.modifier_adverse_conditions, rules.getADC());
                    addCheck(modifiers, DriverStateModifier.NON_DOT_TRIP, R.string.modifier_non_dot_trip, false);
                    addCheck(modifiers, DriverStateModifier.AG_EXEMPTION, R.string.modifier_ag_exemption, false);
                    break;
                default:
                    break;
            }
        }
        return new AlertDialog.Builder(requireActivity())
                .setTitle(mIsUserClickedToSameState ? R.string.dialog_enter_info_note_title : R.string.dialog_enter_info_title)
                .setView(view)
                .setPositiveButton(R.string.btn_ok, (d, which) -> {
                    HashMap<DriverStateModifier, Boolean> values = new HashMap<>();
                    // With the personal-use box alone offered and checked, the map holds
                    // DRIVING_PERSONAL_USE true and five other categories false.
                    for (DriverStateModifier modifier : DriverStateModifier.values()) {
                        if (modifier != DriverStateModifier.NONE) {
                            CheckBox check = mChecks.get(modifier);
                            values.put(modifier, check != null && check.isChecked());
                        }
                    }
                    if (mOnValues != null) {
                        // Both texts are trimmed, so a field holding only spaces reports as empty.
                        mOnValues.OnValuesConfirmed(location.getText().toString().trim(), note.getText().toString().trim(),
                                values, mIsUserClickedToSameState, mIsBreakButton);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, (d, which) -> cancel())
                .create();
    }

    /**
     * Checkboxes appear in the order of the calls; each is keyed in mChecks by its category.
     */
    private void addCheck(LinearLayout parent, DriverStateModifier modifier, int title, boolean checked) {
        CheckBox check = new CheckBox(requireContext());
        check.setText(title);
        check.setChecked(checked);
        parent.addView(check);
        mChecks.put(modifier, check);
    }

    /** The progress the dashboard showed while locating ends once the dialog is up. */
    @Override
    public void onStart() {
        super.onStart();
        // Hosts of other types get no progress call.
        if (getActivity() instanceof BaseContentFragmentHolderActivity) {
            ((BaseContentFragmentHolderActivity) getActivity()).hideProgress();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or outside touch reports the same OnCancel as the Cancel button, which does
        // not pass through here.
        cancel();
    }

    private void cancel() {
        // Without setup there is no listener, and cancelling only closes the dialog.
        if (mOnValues != null) {
            mOnValues.OnCancel();
        }
    }
}
