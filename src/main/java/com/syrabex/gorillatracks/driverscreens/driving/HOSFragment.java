/*
 * Unpacks a RulesFullResult parcel from its arguments and writes its figures as text lines, in a
 * fixed order. The order is the driver state, seven labelled time figures, the cycle's per-day
 * totals under a header, and then the violation titles.
 */
package com.syrabex.gorillatracks.driverscreens.driving;

import android.os.Bundle;
import android.view.View;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.PlainContentFragment;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;
import com.syrabex.gorillatracks.helpers.DrivingFragmentHelper;
import com.syrabex.gorillatracks.services.rules.DateFormatter;

import java.util.EnumSet;
import java.util.Map;

/** The figures of the hours-of-service result it is given: the state, what is left, the cycle's days and the alerts. */
public class HOSFragment extends PlainContentFragment {

    private static final String ARG_RESULT = "result";

    public HOSFragment() {
        super(R.string.fragment_hos_title, 0);
    }

    /**
     * RulesFullResult is Parcelable, so the result travels in the arguments and survives
     * recreation.
     */
    public static HOSFragment create(RulesFullResult result) {
        HOSFragment fragment = new HOSFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_RESULT, result);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RulesFullResult result = requireArguments().getParcelable(ARG_RESULT);
        // The state's title is picked by DriverState ordinal, so driver_state_titles must follow
        // that enum's order.
        addLine(getResources().getStringArray(R.array.driver_state_titles)[result.getCurrentState().ordinal()]);
        // Each pair is a label string id and a time figure; a row prints as "<label>: <formatted
        // figure>".
        int[][] figures = {{R.string.left_drive, result.getDriveLeftMain()}, {R.string.left_shift, result.getOnDutyLeftMain()},
                {R.string.left_sleeper, result.getSbLeftMain()}, {R.string.left_off_duty, result.getOffDutyLeftmain()},
                {R.string.tab_hint_break, result.getUnrestMainLeft()}, {R.string.tab_hint_cycle, result.getCycleLeftForToday()},
                {R.string.hos_cycle_left_tomorrow, result.getCycleLeftForTomorrow()}};
        for (int[] figure : figures) {
            addLine(getString(figure[0]) + ": " + DrivingFragmentHelper.format(figure[1]));
        }
        addLine(getString(R.string.tab_cycle));
        // Days come in the returned map's iteration order, each key read as a date string.
        for (Map.Entry<String, Integer> day : result.getCycleData().entrySet()) {
            addLine(DateFormatter.getDateFormatForTextView(DateFormatter.getDateFromDateStr(day.getKey())) + ": "
                    + DrivingFragmentHelper.format(day.getValue()));
        }
        // Merging violations with the keys of alerts and diagnostic events into one EnumSet drops
        // duplicates and sorts by declaration order. A type both violated and alerted prints one
        // line.
        EnumSet<ViolationType> types = EnumSet.noneOf(ViolationType.class);
        types.addAll(result.getViolations());
        types.addAll(result.getAlerts().keySet());
        types.addAll(result.getmDiagnosticEvents().keySet());
        for (ViolationType type : types) {
            // violation_type_titles must list titles in ViolationType declaration order.
            addLine(getResources().getStringArray(R.array.violation_type_titles)[type.ordinal()]);
        }
    }
}
