/*
 * Runs the main driver dashboard: four duty-status buttons, hours-of-service tabs and progress, an
 * alert counter, a rest-break panel, the ELD connection tile and an optional map. A status tap
 * goes through askForNotesAndLocation, then an optional confirmation, then a geocoding task and
 * EnterInfoForLogDialog. The confirmed values reach statSwitchValuesConfirmed, which writes
 * modifiers and the new state into RulesHolder and the current daily log. It then re-reads the
 * state through GettingStateTask. setResult receives each rules result and refreshes the counters,
 * tabs and break panel. mCurrentState and mNextState are shared by these steps, and
 * DialogSwitchManager carries dialog results back when the fragment is detached.
 */
package com.syrabex.gorillatracks.driverscreens.driving;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.app.gorillasafety.R;
import com.google.android.gms.maps.SupportMapFragment;
import com.gorillasafety.chat.Utilities.ChatManager;
import com.gorillasafety.chat.model.CurrentUser;
import com.gorillasafety.chat.observer.CallBack;
import com.gorillasafety.chat.observer.ChatClientListener;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.j256.ormlite.stmt.QueryBuilder;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.eld.EldMalfunctionCode;
import com.syrabex.gorillatrack.model.eld.EldStatus;
import com.syrabex.gorillatrack.model.network.AlertSeverity;
import com.syrabex.gorillatrack.model.network.ApprovedCoDriverDetails;
import com.syrabex.gorillatrack.model.network.FmscaLastDateResponse;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;
import com.syrabex.gorillatracks.BaseLeftMenuActivity;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.chat.ChatHelper;
import com.syrabex.gorillatracks.chat.TabsListingFragment;
import com.syrabex.gorillatracks.docs.DocsLoadingFragment;
import com.syrabex.gorillatracks.driverscreens.codriver.ManageCoDriver;
import com.syrabex.gorillatracks.driverscreens.dailylogs.DailyLogEditFragment;
import com.syrabex.gorillatracks.driverscreens.dailylogs.DailyLogsFragment;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.BreakStateSelectionDialog;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.DriverStateModifier;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.EnterInfoForLogDialog;
import com.syrabex.gorillatracks.driverscreens.driving.manager.DialogSwitchManager;
import com.syrabex.gorillatracks.driverscreens.driving.manager.ValuesListener;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.GetGeoInfoTask;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.GettingStateTask;
import com.syrabex.gorillatracks.driverscreens.setuprules.SettingsFragment;
import com.syrabex.gorillatracks.eventbus.MessageEvent;
import com.syrabex.gorillatracks.eventbus.PendingLogsEvent;
import com.syrabex.gorillatracks.firebase.MessagingService;
import com.syrabex.gorillatracks.helpers.DrivingFragmentHelper;
import com.syrabex.gorillatracks.services.broadcast.LastSyncValueChangeListener;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLog;
import com.syrabex.gorillatracks.services.enums.VehicleState;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.position.CoordinatesHelper;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.ExceptionTypes;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.services.rules.VehicleType;
import com.syrabex.gorillatracks.utils.AlertsToast;
import com.syrabex.gorillatracks.utils.BluetoothHelper;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.GorillaDateUtil;
import com.syrabex.gorillatracks.utils.TextViewSwitcher;
import com.syrabex.gorillatracks.utils.models.EventMessage;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.ResourceObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements ChatClientListener so that updateMessageCount can pass this fragment to
 * ChatManager.createChatClient as the client listener. Both listener callbacks at the end of the
 * class are empty, so creation failures and sync completion are not acted on here.
 */
public class DrivingFragment extends BaseDrivingFragment implements ChatClientListener {
	/**
	 * Seconds. It is used both as the initial delay and as the fixed delay of the diagnostic
	 * poller, so the first check runs ten seconds after the view is created and then ten seconds
	 * after each run ends.
	 */
	private static final long DELAY = 10L;
	/**
	 * Static, so it is shared by every instance and readable without a fragment reference.
	 * mOnExpand sets it to true and mOnCollapse sets it back to false.
	 */
	public static boolean isMapExpanded = false;

	private TextView mMainLeft;
	private TextView mTextLeft;
	private TextView mTabLeft;
	private TextView mTabHint;

	private View mTabProgressRest;
	private View mTabProgressDone;
	private View mCollapsedProgressDone;
	private View mCollapsedProgressRest;

	private View mMainProgressBack;
	private View mCollapsedProgressBack;

	private LinearLayout stateLinearLayout;
	private ImageView expandView;
	private ImageView minimiseView;
	private ImageView mDiagnosticBtn;
	private Button mHideMapBtn;
	/**
	 * Positions must line up with sStates: 0 Driving, 1 OnDuty, 2 OffDuty, 3 SleepingBerth.
	 * TextViewSwitcher selects by these indexes.
	 */
	private volatile View[] mStateViews;
	/**
	 * Parallel to mStateViews. setSelection paints the entry at the chosen index white and leaves
	 * the others transparent.
	 */
	private View[] mStateSelectionViews;
	/**
	 * The status dialog that is open, or null when none is. closeDialog, the dialog's cancel
	 * callback, a failed show and statSwitchValuesConfirmed all reset it to null.
	 */
	private volatile EnterInfoForLogDialog mDialog = null;
	/**
	 * Last state this fragment applied. It is compared with mNextState to tell a real transition
	 * from a re-tap, and it is the state the buttons revert to on cancel or rejection.
	 */
	private volatile DriverState mCurrentState;
	/**
	 * Target of the pending switch. It is set before any dialog opens and read later, when values
	 * are confirmed, so every entry path must assign it first.
	 */
	private volatile DriverState mNextState = null;
	/**
	 * Index into the tabs array built in onCreateView: 0 break, 1 cycle, 2 on duty.
	 */
	private int mCurrentTab;
	/**
	 * Set to true after startBreak applies its off-duty switch, and set to false by stopRestBreak.
	 */
	private boolean mSwitchState = true;
	/**
	 * Observer for the FMCSA last-send date. FmcsaLastDateObserver stores the date it receives and
	 * rechecks the data-transfer malfunction.
	 */
	private Observer<? super FmscaLastDateResponse> mOnFmcsaLastDate = new FmcsaLastDateObserver();

	/**
	 * Latest rules result from setResult. It stays null until the first result arrives, which is
	 * why mOnHOS and updateState check it.
	 */
	private RulesFullResult mLastResult;
	private TextView mAlertsCollapsedTxt;
	private TextView mAlertsTxt;
	private LinearLayout mProgressLyt;

	/**
	 * Maps a switcher index to a duty state. The order here is the contract shared with
	 * mStateViews, mStateSelectionViews and the fixed index 2 used in askForNotesAndLocation.
	 */
	private static volatile DriverState[] sStates = new DriverState[]{DriverState.Driving, DriverState.OnDuty, DriverState.OffDuty, DriverState.SleepingBerth};
	private FrameLayout mOverlayLyt;

	/**
	 * Kept so that a tap on the overlay and onPause can clear the pending-logs banner.
	 */
	AlertsToast mAlertsToastForPendingLogsWarning = null;
	/**
	 * The single-thread poller created in onCreateView. onDestroy shuts it down.
	 */
	private ScheduledExecutorService mScheduler;
	private View mView;
	private TextView mCollapsedLeft;
	/**
	 * Takes the first element of the array returned by ChatManager.getTotalUnreadCount.
	 */
	private int mChatUnreadCount;

	public DrivingFragment() {

	}

	/**
	 * Chooses the dashboard class by cycle type: LocalRadiusDriving when the current cycle is
	 * local-radius, otherwise this class.
	 */
	public static ContentFragment getDashboard() {
		if (RulesHolder.getInstance().getCycleType().isLocalRadius()) {
			return new LocalRadiusDriving();
		}
		return new DrivingFragment();
	}

	/**
	 * Reads the system Resources, not the activity's, so the value is the device display width in
	 * pixels and not the width of the fragment's container.
	 */
	public static int getScreenWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	/**
	 * Converts pixel height to dp by dividing by the density. For example, 1920 px at density 3.0
	 * gives 640 dp, which is under the 650 dp threshold that onCreateView and mOnCollapse use to
	 * show the hide-map button in portrait.
	 */
	public static float getScreenHeightInDp(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density = activity.getResources().getDisplayMetrics().density;
		float dpHeight = outMetrics.heightPixels / density;
		return dpHeight;
	}

	/**
	 * Runs on every onResume. If the helper finds at least one pending daily log, a new
	 * AlertsToast is bound to the activity's lyt_alerts area and the overlay becomes visible. A
	 * tap on the warning opens the daily logs list. A query failure is printed, and no banner
	 * appears.
	 */
	private void showPendingLogsWarning() {
		final QueryBuilder<DailyLog, Long> builder = DatabaseProvider.getInstance().getDailyLogDao().queryBuilder();
		try {
			List<DailyLog> logList = DrivingFragmentHelper.getPendingDailyLogs(builder);
			if (logList.size() > 0) {
				// Replaces any earlier banner reference, so only the newest one can be cleared by
				// the overlay tap or by onPause.
				mAlertsToastForPendingLogsWarning = new AlertsToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.lyt_alerts));
				mAlertsToastForPendingLogsWarning.displayPendingLogWarning(new AlertsToast.OnClickPendingLogWarningListener() {
					@Override
					public void onClickPendingLogWarning() {
						startFragment(DailyLogsFragment.getDailyLogsFragment());
					}
				});
				mOverlayLyt.setVisibility(View.VISIBLE);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the map and persists that choice. In landscape it splits the screen into equal halves.
	 * For example, a 2400 px width gives 1200 px each to the controls, the map container and the
	 * dummy_left spacer. The controls get a half-transparent grey background because they overlay
	 * the map.
	 */
	private void showMap() {
		mView.findViewById(R.id.lyt_map).setVisibility(View.VISIBLE);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mView.findViewById(R.id.dummy_left).setVisibility(View.VISIBLE);
			mView.findViewById(R.id.controls_left).setBackgroundColor(Color.argb(128, 100, 100, 100));
			int w = DrivingFragment.getScreenWidth();
			int wOnTwo = w / 2;
			mView.findViewById(R.id.controls_left).setLayoutParams(new FrameLayout.LayoutParams(wOnTwo, FrameLayout.LayoutParams.WRAP_CONTENT));
			((LinearLayout) mView.findViewById(R.id.lyt_wide)).setOrientation(LinearLayout.HORIZONTAL);
			mView.findViewById(R.id.lyt_map_container).setLayoutParams(new LinearLayout.LayoutParams(wOnTwo, ViewGroup.LayoutParams.MATCH_PARENT));
			mView.findViewById(R.id.lyt_map).setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mView.findViewById(R.id.dummy_left).setLayoutParams(new LinearLayout.LayoutParams(wOnTwo, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// In landscape the map already has half the screen, so the expand button is hidden there
		// and shown only in portrait.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mView.findViewById(R.id.btn_expand).setVisibility(View.GONE);
		} else {
			mView.findViewById(R.id.btn_expand).setVisibility(View.VISIBLE);
		}
		mView.findViewById(R.id.btn_whereami).setVisibility(View.VISIBLE);
		// Locale.toString gives strings such as "es_MX". Only these three exact tags pick the
		// Spanish drawable, so a plain "es" locale gets the default image.
		if (!Locale.getDefault().toString().equalsIgnoreCase("es_ES") && !Locale.getDefault().toString().equalsIgnoreCase("es_US")
				&& !Locale.getDefault().toString().equalsIgnoreCase("es_MX")) {
			mHideMapBtn.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_hide_map));
		} else {
			mHideMapBtn.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_hide_map_es));
		}

		// Forces the new layout params and visibility set above to be measured and drawn again.
		mView.invalidate();
		mView.requestLayout();
		// Persisted so that onCreateView restores the same map state the next time the view is
		// built.
		new PreferencesHelper(getActivity()).setMapHidden(false);
	}

	/**
	 * Hides the map and its buttons and persists that choice. In landscape it restacks lyt_wide
	 * vertically, gives the controls full width, and gives dummy_left a fixed height of 450 dp
	 * converted to pixels. At density 2.0, that is 900 px.
	 */
	private void hideMap() {
		mView.findViewById(R.id.btn_expand).setVisibility(View.GONE);
		mView.findViewById(R.id.btn_collapse).setVisibility(View.GONE);
		mView.findViewById(R.id.btn_whereami).setVisibility(View.GONE);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mView.findViewById(R.id.controls_left).setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			((LinearLayout) mView.findViewById(R.id.lyt_wide)).setOrientation(LinearLayout.VERTICAL);
			mView.findViewById(R.id.lyt_map_container).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			mView.findViewById(R.id.lyt_map).setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			Float density = getActivity().getResources().getDisplayMetrics().density;
			Float height = density * 450;
			mView.findViewById(R.id.dummy_left).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height.intValue()));
			mView.invalidate();
			mView.requestLayout();
		}
		mView.findViewById(R.id.lyt_map).setVisibility(View.GONE);

		if (!Locale.getDefault().toString().equalsIgnoreCase("es_ES") && !Locale.getDefault().toString().equalsIgnoreCase("es_US")
				&& !Locale.getDefault().toString().equalsIgnoreCase("es_MX")) {
			mHideMapBtn.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_show_map));
		} else {
			mHideMapBtn.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_show_map_es));
		}

		new PreferencesHelper(getActivity()).setMapHidden(true);
	}

    /**
     * Builds the whole dashboard. The map visibility, tab choice and saved preferences are all
     * restored here, so nearly every setting seen after a rotation or return comes from this
     * method.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_driving, container, false);

		// mAlertsToast is the inherited alert display. It is attached to the activity's lyt_alerts
		// container, not to this fragment's view.
		mAlertsToast = new AlertsToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.lyt_alerts));

		expandView = mView.findViewById(R.id.btn_expand);
		minimiseView = mView.findViewById(R.id.btn_collapse);
		mView.findViewById(R.id.btn_expand).setOnClickListener(mOnExpand);
		mView.findViewById(R.id.btn_collapse).setOnClickListener(mOnCollapse);

		mDiagnosticBtn = mView.findViewById(R.id.btn_diagnostics);

		// One background thread polls every DELAY seconds. The check is posted to the UI thread
		// because mDiaganosticMonitor changes views, and it is skipped while no activity is
		// attached. A view made again replaces the poller of the previous one.
		if (mScheduler != null) {
			mScheduler.shutdown();
		}
		mScheduler = Executors.newSingleThreadScheduledExecutor();
        mScheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                if(getActivity() != null) {
					getActivity().runOnUiThread(mDiaganosticMonitor);
				}
            }
        }, DELAY, DELAY, TimeUnit.SECONDS);
	
		if (!Locale.getDefault().toString().equalsIgnoreCase("es_ES") && !Locale.getDefault().toString().equalsIgnoreCase("es_US")
				&& !Locale.getDefault().toString().equalsIgnoreCase("es_MX")) {
			expandView.setImageResource(R.drawable.expand);
			minimiseView.setImageResource(R.drawable.minimized);
		} else {
			expandView.setImageResource(R.drawable.expand_es);
			minimiseView.setImageResource(R.drawable.minimized_es);
		}

		// Initial highlight before the real state is known. mCurrentState starts at Driving to
		// match it, and onResume corrects both when RulesHolder reports a different state.
		mView.findViewById(R.id.btn_state_driving).setSelected(true);
		mView.findViewById(R.id.btn_tab_onduty).setSelected(true);

		mMainLeft = mView.findViewById(R.id.txt_left_main);
		mTextLeft = mView.findViewById(R.id.txt_left);
		mCollapsedLeft = mView.findViewById(R.id.txt_left_collapsed);
		mTabLeft = mView.findViewById(R.id.txt_tab_left);
		mTabHint = mView.findViewById(R.id.txt_tab_hint);

		mView.findViewById(R.id.btn_tab_hos).setOnClickListener(mOnHOS);

		mCollapsedProgressDone = mView.findViewById(R.id.progress_collapsed_done);
		mCollapsedProgressRest = mView.findViewById(R.id.progress_collapsed_rest);
		mTabProgressDone = mView.findViewById(R.id.progress_tab_done);
		mTabProgressRest = mView.findViewById(R.id.progress_tab_rest);
		mAlertsTxt = mView.findViewById(R.id.txt_alerts_main);
		mAlertsCollapsedTxt = mView.findViewById(R.id.txt_alerts_collapsed);
		mView.findViewById(R.id.btn_alerts_main).setOnClickListener(mOnAlerts);
		mView.findViewById(R.id.btn_alerts_collapsed).setOnClickListener(mOnAlerts);

		mView.findViewById(R.id.btn_docs).setOnClickListener(mOnDocs);
		mView.findViewById(R.id.btn_whereami).setOnClickListener(mOnMyPos);
		mProgressLyt = mView.findViewById(R.id.lyt_progress);
		mOverlayLyt = mView.findViewById(R.id.lyt_overlay);
		mOverlayLyt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAlertsToastForPendingLogsWarning != null) {
					mAlertsToastForPendingLogsWarning.clear();
				}
				mOverlayLyt.setVisibility(View.GONE);
			}
		});

		// Order must match sStates, because the switcher callbacks index sStates with the position
		// they receive.
		mStateViews = new View[]{
				mView.findViewById(R.id.btn_state_driving),
				mView.findViewById(R.id.btn_state_on_duty),
				mView.findViewById(R.id.btn_state_off_duty),
				mView.findViewById(R.id.btn_state_sleepting)
		};

		mStateSelectionViews = new View[]{
				mView.findViewById(R.id.btn_state_driving_selector),
				mView.findViewById(R.id.btn_state_on_duty_selector),
				mView.findViewById(R.id.btn_state_off_duty_selector),
				mView.findViewById(R.id.btn_state_sleepting_selector)
		};


		// The state row is stretched to at least the full device width from getScreenWidth.
		stateLinearLayout = mView.findViewById(R.id.state_linear_layout);
		stateLinearLayout.setMinimumWidth(DrivingFragment.getScreenWidth());
		mHideMapBtn = mView.findViewById(R.id.btn_hide_map);
		mHideMapBtn.setVisibility(View.GONE);
		// The hide-map button appears only on screens at least 650 dp tall, or in landscape, and
		// mOnCollapse applies the same rule when it shows the button again.
		if (DrivingFragment.getScreenHeightInDp(getActivity()) >= 650 || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mHideMapBtn.setVisibility(View.VISIBLE);
			mHideMapBtn.setOnClickListener(mOnHideMap);
		}
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mView.findViewById(R.id.btn_expand).setVisibility(View.GONE);
		}

		// Matches the Driving button preselected above. onResume compares this value with
		// RulesHolder and calls updateState when they differ.
		mCurrentState = DriverState.Driving;
		TextViewSwitcher.create(mStateViews, 0, new TextViewSwitcher.OnSelected() {
			@Override
			public void onItemSelected(int current) {
				// In NON_VEHICLE mode, Driving and SleepingBerth are refused: an info alert names
				// the reason, and both button rows snap back to mCurrentState. Any other choice
				// starts the switch flow as a button tap.
				if (RulesHolder.getInstance().getVehicleState() == VehicleState.NON_VEHICLE && (sStates[current] == DriverState.Driving
						|| sStates[current] == DriverState.SleepingBerth)) {
					int messageTextResId = sStates[current] == DriverState.Driving ?
							R.string.non_vehicle_driving_switch_warning : R.string.non_vehicle_sleeping_switch_warning;
					DialogHelper.showAlert(getActivity(),
							getString(R.string.info), getString(messageTextResId));
					TextViewSwitcher.setSelected(mStateViews, DriverState.getTabByIndex(mCurrentState));
					setSelection(mStateSelectionViews, DriverState.getTabByIndex(mCurrentState));

				} else {
					askForNotesAndLocation(sStates[current], true, false, false);
				}
			}

			@Override
			public void onSameItem(int current) {
				// A re-tap on the selected state opens the note flow with isUserClickedToSameSate
				// true, which lets statSwitchValuesConfirmed add a note to the current entry.
				// isUserClickedOnStateBtn is true only for Driving, which routes that case through
				// the confirmation step.
				DrivingFragment.this.askForNotesAndLocation(sStates[current], sStates[current] == DriverState.Driving, true, false);
			}
		});

		// Index order 0 break, 1 cycle, 2 on duty. mCurrentTab, the saved tab state and the
		// remapping below all rely on it.
		View[] tabs = {
				mView.findViewById(R.id.btn_tab_break),
				mView.findViewById(R.id.btn_tab_cycle),
				mView.findViewById(R.id.btn_tab_onduty)
		};

		// Runs before the visibility rules below, so a restored index that points at a tab hidden
		// for this cycle can be remapped.
		restoreTabState();

		PreferencesHelper preferencesHelper = new PreferencesHelper(getContext());

		// Passenger vehicles and the four Canada cycles have no break tab. The tab and the break
		// button are hidden, the row's weight sum drops to 3, and a restored tab 0 becomes 1.
		if (preferencesHelper.getLastVehicleType() == VehicleType.Passenger
				|| preferencesHelper.getLastCycleType() == CycleRule.CANADA_70_7_SOUTH
				|| preferencesHelper.getLastCycleType() == CycleRule.CANADA_120_14_SOUTH
				|| preferencesHelper.getLastCycleType() == CycleRule.CANADA_70_7_NORTH
				|| preferencesHelper.getLastCycleType() == CycleRule.CANADA_120_14_NORTH) {

			mView.findViewById(R.id.btn_tab_break).setVisibility(View.GONE);
			mView.findViewById(R.id.btn_break).setVisibility(View.GONE);
			((LinearLayout) mView.findViewById(R.id.lyt_tabs)).setWeightSum(3);
			mCurrentTab = mCurrentTab == 0 ? 1 : mCurrentTab;
		}

		// The 30-minute exception hides only the break button. The break tab stays.
		if (RulesHolder.getInstance().getExceptionTypes().contains(ExceptionTypes.Minutes30)) {
			mView.findViewById(R.id.btn_break).setVisibility(View.GONE);
		}
		// Mexico has no cycle tab, so it is hidden and a restored tab 1 becomes 0.
		if (preferencesHelper.getLastCycleType() == CycleRule.MEXICO) {
			mView.findViewById(R.id.btn_tab_cycle).setVisibility(View.GONE);
			((LinearLayout) mView.findViewById(R.id.lyt_tabs)).setWeightSum(3);
			mCurrentTab = mCurrentTab == 1 ? 0 : mCurrentTab;
		}
		// Each tab choice is saved while an activity is attached and the tab views are redrawn at
		// once. Before the first rules result, updateTab receives a null mLastResult.
		TextViewSwitcher.create(tabs, mCurrentTab, new TextViewSwitcher.OnSelected() {
			@Override
			public void onItemSelected(int current) {
				if (getActivity() != null) {
					DrivingFragmentHelper.setTabState(getActivity(), current);
				}
				mCurrentTab = current;
				DrivingFragmentHelper.updateTab(getActivity(), mCurrentTab, mCurrentState, mLastResult, mTabProgressDone, mTabProgressRest, mTabLeft, mTabHint, mView);
			}

			@Override
			public void onSameItem(int current) {
			}
		});

		// The map fragment is created only with fine location permission. Otherwise
		// checkLocationPermissions asks for it and builds the same map on grant. In both cases the
		// map callback goes to this fragment.
		if (TedPermission.isGranted(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
			final SupportMapFragment map = new SupportMapFragment();
			getChildFragmentManager().beginTransaction().replace(R.id.lyt_map, map).commit();
			map.getMapAsync(this);
		} else {
			checkLocationPermissions();
		}

		mEldOff = (LinearLayout) mView.findViewById(R.id.img_eld_off);
		mEldConnected = (LinearLayout) mView.findViewById(R.id.img_eld_connected);
		mEldPairing = (LinearLayout) mView.findViewById(R.id.img_eld_paired);

		PreferencesHelper pref = new PreferencesHelper(getActivity());
		// The ELD status tile is shown when an ELD is used, in AOBRD mode, or in NON_VEHICLE mode,
		// and it starts from the last stored ELD status.
		if (pref.getUseEld() || pref.getIsAOBRD() || RulesHolder.getInstance().getVehicleState() == VehicleState.NON_VEHICLE) {
			mView.findViewById(R.id.lyt_eld).setVisibility(View.VISIBLE);
			updateEldStatus(EldService.getLastStatus(getActivity()));
		}

		mView.findViewById(R.id.btn_time_left).setOnClickListener(mOnGraph);

        mCollapsedProgressBack = mView.findViewById(R.id.lyt_collapsed_progress);
		// Keeps the screen on if the driver is already driving when the view is built. Later
		// switches set or clear this flag in statSwitchValuesConfirmed.
		DriverState driverState = RulesHolder.getInstance().getCurrentState();
		if (driverState != null) {
			if (driverState == DriverState.Driving) {
				WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
				layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
				getActivity().getWindow().setAttributes(layoutParams);
			}
		}

		// Tags both log facilities with a fixed build label and type, the hardware device key, the
		// stored ELD address and the serial key.
		MalfunctionLog.setAppVersion("3.4.10", "release",
				Vehicle.getHardwareDeviceKey(getContext()),
				EldService.getDeviceAddress(getContext()),
				RulesHolder.getInstance().getSerialKey());
		ConnectionLog.setAppVersion("3.4.10", "release",
				Vehicle.getHardwareDeviceKey(getContext()),
				EldService.getDeviceAddress(getContext()),
				RulesHolder.getInstance().getSerialKey());

		LinearLayout controls_left = (LinearLayout) mView.findViewById(R.id.controls_left);

		// In landscape the control column is set to half the screen width, the same split that
		// showMap uses.
		if (controls_left != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int screenSize = DrivingFragment.getScreenWidth();
			controls_left.getLayoutParams().width = screenSize / 2;
		}

        // The break panel has three views: a start label when no break runs, a timer while it
        // counts, and a completion label. This initial pass shows only the start label or the
        // timer; setResult later shows the completion label once the timer reads zero.
        if (RulesHolder.getInstance().isRestBreakInProgress()) {
            mView.findViewById(R.id.txt_start_break).setVisibility(View.GONE);
            mView.findViewById(R.id.lyt_break_timer).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.txt_complete_break).setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.txt_start_break).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.lyt_break_timer).setVisibility(View.GONE);
            mView.findViewById(R.id.txt_complete_break).setVisibility(View.GONE);
        }

        // Break button. A shown completion label is reset to the start label. In OffDuty or
        // OnDuty, the break starts in that same state. Otherwise, in Driving, SleepingBerth or no
        // state, a dialog asks whether to go on or off duty first.
        LinearLayout call_break = (LinearLayout) mView.findViewById(R.id.btn_break);
        call_break.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgress();
                if (mView.findViewById(R.id.txt_complete_break).getVisibility() == View.VISIBLE) {
                    mView.findViewById(R.id.txt_start_break).setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.lyt_break_timer).setVisibility(View.GONE);
                    mView.findViewById(R.id.txt_complete_break).setVisibility(View.GONE);
                    hideProgress();
                } else if (RulesHolder.getInstance().getCurrentState() == DriverState.OffDuty
						|| RulesHolder.getInstance().getCurrentState() == DriverState.OnDuty) {
					startBreakWithConfirmation(RulesHolder.getInstance().getCurrentState());
                    hideProgress();
                } else {
                    BreakStateSelectionDialog dialog = new BreakStateSelectionDialog();
                    dialog.setListener(new BreakStateSelectionDialog.Callback() {
                        @Override
                        public void onGoOnDuty() {
                            startBreakWithConfirmation(DriverState.OnDuty);
                        }

                        @Override
                        public void onGoOffDuty() {
							startBreakWithConfirmation(DriverState.OffDuty);
                        }

                        @Override
                        public void onCancel() {
                            hideProgress();
                        }
                    });
                    if (getActivity() != null) {
                        dialog.show(getActivity().getSupportFragmentManager(), BreakStateSelectionDialog.class.getSimpleName());
                    }
                }
            }
        });

		// ELD tile. It does nothing while the ELD is CONNECTED or CONNECTING. With no saved device
		// address it opens settings. On Android 12 and later without Bluetooth permission, it
		// opens app info when a rationale is due, or otherwise requests the permission. With
		// Bluetooth off it asks the system to enable it.
		FrameLayout eldMainLayout = (FrameLayout) mView.findViewById(R.id.lyt_eld);
		eldMainLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (EldService.getLastStatus(getActivity()) != EldStatus.CONNECTED) {
					if (EldService.getLastStatus(getActivity()) == EldStatus.CONNECTING) {
						return;
					}
					String deviceAddress = EldService.getDeviceAddress(getActivity());
					if (deviceAddress != null) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !BluetoothHelper.isBluetoothPermissionGranted(requireContext())) {
							if (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN) || shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {
								openApplicationInfoScreen(getString(R.string.please_enable_bt_permission_title), getString(R.string.please_enable_bt_permission_app_info));
							} else {
								showBluetoothPermissionEnableDialog();
							}
						} else {
							if (!BluetoothHelper.isBluetoothEnabled(getActivity())) {
								requestBluetooth();
								return;
							}
							EventBus.getDefault().post(new EventMessage("UPDATE_ELD_STATUS"));

							// Turning the ELD off and then on restarts the connection attempt. The
							// popup scheduled next checks the outcome thirty seconds later.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								EldService.setEldEnabled(getActivity(), false);
								EldService.setEldEnabled(getActivity(), true);
								showFailedToConnectPopup();
							}
						}
					} else {
						startFragment(new SettingsFragment());
					}
				}
			}
		});

		// Applies the saved map choice last, after every view and layout param it touches has been
		// set up.
		if (new PreferencesHelper(getActivity()).isMapHidden()) {
			hideMap();
		} else {
			showMap();
		}

		ChatHelper.getChatUsersList(getActivity());
		setCurrentUser();

		// Re-enables the activity's driving menu entry once the dashboard is built.
		getActivity().findViewById(R.id.menu_driving).setEnabled(true);

		return mView;
    }

	/**
	 * Checks once, 30000 ms (30 s) later, that a connection is neither established nor still
	 * connecting and that the fragment is still added. Only then does it warn, offering OK, which
	 * does nothing, or a route to settings.
	 */
	private void showFailedToConnectPopup() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (EldService.getLastStatus(getActivity()) != EldStatus.CONNECTED
						&& EldService.getLastStatus(getActivity()) != EldStatus.CONNECTING
						&& DrivingFragment.this.isAdded()) {
					DialogHelper.showAlert(getActivity(), "Warning", "Failed to connect", "OK", "GO TO SETTINGS", new Runnable() {
						@Override
						public void run() {
						}
					}, new Runnable() {
						@Override
						public void run() {
							startFragment(new SettingsFragment());
						}
					});
				}
			}
		}, 30000);
	}

	/**
	 * A null default adapter means the device has no Bluetooth, so an error alert is shown
	 * instead. Otherwise the system enable dialog is started with request code 12.
	 */
	private void requestBluetooth() {
		BluetoothAdapter bluetootAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetootAdapter == null) {
			DialogHelper.showAlert(getActivity(), getString(R.string.eld_error),
					getString(R.string.eld_no_adapter));
			return;
		}

		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableBtIntent, 12);
	}

	/**
	 * Acts only while the start label is visible, so a break already shown as running is not
	 * started twice. The timer is shown before the dialog opens, and isBreakButton is passed so
	 * the log entry can be marked as a break.
	 */
	private void startBreakWithConfirmation(final DriverState driverStateTobeSet) {
		if (mView.findViewById(R.id.txt_start_break).getVisibility() == View.VISIBLE) {
			mView.findViewById(R.id.txt_start_break).setVisibility(View.GONE);
			mView.findViewById(R.id.lyt_break_timer).setVisibility(View.VISIBLE);
			askForNotesAndLocation(driverStateTobeSet, false, false, true);
		}
	}

	/**
	 * Switches to OffDuty without a dialog. After geocoding, it applies note "30-min break" and a
	 * modifier map with five flags set to false. A geocoding error only hides the progress
	 * indicator.
	 */
	private void startBreak() {
		addSubscription(GetGeoInfoTask.createTask(getActivity()), new ResourceObserver<GetGeoInfoTask.GeoAddress>() {

			@Override
			public void onComplete() {

			}

			@Override
			public void onError(Throwable e) {
				e.printStackTrace();

				hideProgress();
			}

			@Override
			public void onNext(GetGeoInfoTask.GeoAddress addressData) {
				mNextState = DriverState.OffDuty;

				HashMap<DriverStateModifier, Boolean> modifier = new HashMap<>();
				modifier.put(DriverStateModifier.DRIVING_PERSONAL_USE, false);
				modifier.put(DriverStateModifier.DRIVING_YARD_MOVES, false);
				modifier.put(DriverStateModifier.OIL_FIELD_EXEMPTION, false);
				modifier.put(DriverStateModifier.ADVERSE_DRIVING_CONDITION, false);
				modifier.put(DriverStateModifier.NON_DOT_TRIP, false);

				statSwitchValuesConfirmed(getLocationFromAddress(addressData.value), "30-min break", modifier, false, false);

				hideProgress();
				mSwitchState = true;
			}
		});
	}

	/**
	 * Builds a short place string. Locality "Dallas" with admin area "Texas" gives "Dallas,
	 * Texas". Admin area alone gives "Texas", and locality alone gives "Dallas". Neither, or a
	 * null address, gives "".
	 */
	private String getLocationFromAddress(Address geo) {
		String location = "";

		if (geo == null) {
			return location;
		}

		if (geo.getAdminArea() != null) {
			if (geo.getLocality() != null) {
				location = geo.getLocality() + ", " + geo.getAdminArea();
			} else {
				location = geo.getAdminArea();
			}
		} else if (geo.getLocality() != null) {
			location = geo.getLocality();
		}

		return location;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Runs ChatHelper.getChatUsersList on a background thread and produces no result.
	 */
	private class GetChatUsersListTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... voids) {
			ChatHelper.getChatUsersList(getActivity());
			return null;
		}
	}

	/**
	 * With a chat client, it caches the first unread count. Without one, it creates a client from
	 * the stored access token, loads the user list once users are fetched, and registers this
	 * fragment as the client listener.
	 */
	private void updateMessageCount() {
		if (ChatManager.getInstance().getChatClient() != null) {
			mChatUnreadCount = ChatManager.getInstance().getTotalUnreadCount()[0];
		} else {
			String token = ChatManager.getInstance().retrieveAccessToken();
			ChatManager.getInstance().createChatClient(token, new CallBack() {
				@Override
				public void onUserFetchCompleted() {
					ChatManager.getInstance().getUserList();
				}
			}, DrivingFragment.this);
		}
	}

	/**
	 * The helper returns -1 when no tab was saved. Only 0 to 2 are accepted, so any other value
	 * leaves mCurrentTab unchanged, which is 0 on a new instance.
	 */
	private void restoreTabState() {
		int tabState = DrivingFragmentHelper.getTabState(getActivity(), -1);
		if (tabState >= 0 && tabState <= 2) {
			mCurrentTab = tabState;
		}
	}

	/**
	 * AOBRD mode skips the check. A negative failed date means no failed transfer, so any
	 * data-transfer malfunction is cleared. Otherwise the timestamp is formatted as a date and
	 * checked.
	 */
	private void checkDTCM(PreferencesHelper helper) {
		if (helper.getIsAOBRD()){
			return;
		}
		if (helper.getLogsFailedDate() >= 0) {
			Long failedDate = helper.getLogsFailedDate();
			String date = GorillaDateUtil.timstampToDate(getActivity(), failedDate);
			DrivingFragmentHelper.checkDataTransferMalfunction(getActivity(), date);
		} else {
			DrivingFragmentHelper.clearDataTransferMalfuncitonIfExists(getActivity());
		}
	}

	/**
	 * Registers the dialog-switch listener each time a view is created, so replayed dialog results
	 * reach this instance.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		((BaseLeftMenuActivity) getActivity()).setUpViewsForFlexUser();

		registerDialogSwitchListener();
	}

	@Override
	public void onStart(){
		super.onStart();
	}

	/**
	 * Removes IBEACON_VALIDATION_FAIL from the result's own alert map before anything reads it, so
	 * that alert is neither shown nor counted. The removal changes the result object itself, which
	 * is then kept as mLastResult.
	 */
	@Override
	protected void setResult(RulesFullResult result) {
		Map<ViolationType, AlertSeverity> alerts = result.getAlerts();

		if (alerts != null && !alerts.isEmpty()) {
			alerts.remove(ViolationType.IBEACON_VALIDATION_FAIL);
		}

		mAlertsToast.update(result.getAlerts(), result.getViolations());
		mLastResult = result;
		
		DrivingFragmentHelper.updateUpperAndCollapsed(getActivity(), mView, mCurrentState, mLastResult);
		DrivingFragmentHelper.updateTab(getActivity(), mCurrentTab, mCurrentState, mLastResult, mTabProgressDone, mTabProgressRest, mTabLeft, mTabHint, mView);

		PreferencesHelper preferencesHelper = new PreferencesHelper(getContext());

		// The driving expiration alert is managed for every cycle except Mexico.
		if (preferencesHelper.getLastCycleType() != CycleRule.MEXICO) {
            DrivingFragmentHelper.setOrResetDrivingExpirationAlert(mCurrentState, getActivity(), mLastResult);
        }

		// The break expiration alert applies only outside the four Canada cycles and Mexico,
		// matching the cycles where the break tab is kept.
		if (preferencesHelper.getLastCycleType() != CycleRule.CANADA_70_7_SOUTH
				&& preferencesHelper.getLastCycleType() != CycleRule.CANADA_120_14_SOUTH
				&& preferencesHelper.getLastCycleType() != CycleRule.CANADA_70_7_NORTH
				&& preferencesHelper.getLastCycleType() != CycleRule.CANADA_120_14_NORTH
				&& preferencesHelper.getLastCycleType() != CycleRule.MEXICO) {
		    DrivingFragmentHelper.setOrResetBreakExpirationAlert(mCurrentState, getActivity(), mCurrentTab, mLastResult);
        }

		// Sums alerts, violations and diagnostic events. For example, 2 + 1 + 0 shows "3" on both
		// counters, and a total of 0 hides them.
		int alertsCount = result.getAlerts().size() + result.getViolations().size() + result.getmDiagnosticEvents().size();
		mAlertsTxt.setText(String.valueOf(alertsCount));
		mAlertsCollapsedTxt.setText(String.valueOf(alertsCount));

		mAlertsTxt.setVisibility(alertsCount > 0 ? View.VISIBLE : View.GONE);
		mAlertsCollapsedTxt.setVisibility(alertsCount > 0 ? View.VISIBLE : View.GONE);

		showCertificateDialogIfNeeded(result.getViolations());

        // During a rest break, a nonzero timer shows the countdown, and zero shows the completion
        // label instead.
        if (RulesHolder.getInstance().isRestBreakInProgress()) {
            mView.findViewById(R.id.txt_start_break).setVisibility(View.GONE);
            boolean isBreakCounting = mLastResult.getRestTimerLeft() != 0;
            mView.findViewById(R.id.lyt_break_timer).setVisibility(isBreakCounting ? View.VISIBLE : View.GONE);
            mView.findViewById(R.id.txt_complete_break).setVisibility(isBreakCounting ? View.GONE : View.VISIBLE);
        } else {
            mView.findViewById(R.id.txt_start_break).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.lyt_break_timer).setVisibility(View.GONE);
            mView.findViewById(R.id.txt_complete_break).setVisibility(View.GONE);
        }

        // If the countdown view is still visible when the rest timer reads zero, it is swapped for
        // the completion label.
        if (mLastResult.getRestTimerLeft() == 0) {
            if (mView.findViewById(R.id.lyt_break_timer).getVisibility() == View.VISIBLE) {
                mView.findViewById(R.id.txt_start_break).setVisibility(View.GONE);
                mView.findViewById(R.id.lyt_break_timer).setVisibility(View.GONE);
                mView.findViewById(R.id.txt_complete_break).setVisibility(View.VISIBLE);
            }
        }
	}

	/**
	 * Certificate prompts are delegated to the hosting DriverActivity, and only while the fragment
	 * is attached.
	 */
	private void showCertificateDialogIfNeeded(EnumSet<ViolationType> violations) {
		if (isAdded()) {
			((DriverActivity) getActivity()).showCertificateDialogIfNeeded(violations);
		}
	}

	/**
	 * Synchronized because it is reached from switcher taps, the break button and dialog
	 * callbacks, and it writes mNextState. A new tap to Driving is refused when the ELD connection
	 * flag equals the manual-driving setting. For example, connected with manual enabled (true ==
	 * true), or disconnected with manual disabled (false == false). It proceeds only when exactly
	 * one of the two is true.
	 */
	@Override
	protected synchronized void askForNotesAndLocation(DriverState nextState, boolean isUserClickedOnStateBtn, boolean isUserClickedToSameSate, boolean isBreakButton) {
	    boolean isManualDrivingEnabled = new PreferencesHelper(getContext()).getIsManualDrivingSwitchEnabled();
	    boolean isEldDeviceConnected = EldService.getLastStatus(getActivity()) == EldStatus.CONNECTED;
        boolean isSwitchToDrivingState = nextState == DriverState.Driving;

        if (isUserClickedOnStateBtn && !isUserClickedToSameSate &&
                isSwitchToDrivingState && isEldDeviceConnected == isManualDrivingEnabled) {

            String message = getString(R.string.info_msg_driving_status_change_while_disconnected);
            // After the error is acknowledged, both button rows go back to mCurrentState, because
            // the switcher has already moved the highlight.
            DialogHelper.showError(requireContext(), getString(R.string.error), message, getString(R.string.btn_ok), () -> {
                TextViewSwitcher.setSelected(mStateViews, DriverState.getTabByIndex(mCurrentState));
                setSelection(mStateSelectionViews , DriverState.getTabByIndex(mCurrentState));
            });

            return;
        }

		// Records the target and closes any dialog that is still open, so only one status dialog
		// exists at a time.
		mNextState = nextState;
		closeDialog();

		// When the helper reports today's log as not signed, button taps go through a confirmation
		// first, while the break path opens the dialog directly. Both highlight mNextState for
		// now, and a cancel later reverts it through updateState. When the helper returns false,
		// no dialog opens and the buttons are forced to index 2, which sStates maps to OffDuty.
		if (DrivingFragmentHelper.isLogForTodayNotSigned()) {
			if (isUserClickedOnStateBtn) {
				askDocumentsUploadConfirmation(nextState, isUserClickedToSameSate);
			} else {
				showStateSwitchDialog(isUserClickedToSameSate, isBreakButton);
			}

			TextViewSwitcher.setSelected(mStateViews, DriverState.getTabByIndex(mNextState));
			setSelection(mStateSelectionViews , DriverState.getTabByIndex(mNextState));
		} else {
			TextViewSwitcher.setSelected(mStateViews, 2);
			setSelection(mStateSelectionViews, 2);
		}

	}

	/**
	 * An index of -1, which updateState passes for an unknown state, matches no item, so all
	 * backgrounds become transparent.
	 */
	private void setSelection(View [] items, int currentTab) {
		Log.d("UpdateState", "Inside setSelection fn");
		Log.d("UpdateState", "CurrentTab = " + currentTab);

		for (int i = 0; i < items.length; ++i) {
			items[i].setBackgroundColor(ContextCompat.getColor(getActivity(), i == currentTab ? R.color.main_white : R.color.transparent));
		}
	}

	/**
	 * If the fragment has been detached by the time the driver confirms, the request is handed to
	 * DialogSwitchManager together with mNextState, and the listener registered in onViewCreated
	 * replays it.
	 */
	private void askDocumentsUploadConfirmation(DriverState nextState, final boolean isUserClickedOnSameSate) {
		askForConfirm(nextState, new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					showStateSwitchDialog(isUserClickedOnSameSate, false);
				} else {
					DialogSwitchManager.getmInstance().showStateSwitchDialog(isUserClickedOnSameSate, mNextState);
				}
			}
		});
	}

	@Override
	protected void askForConfirm(DriverState nextState, final Runnable confirm) {
		super.askForConfirm(nextState, confirm);
	}

	/**
	 * Shows progress, then geocodes the current position, then builds the status dialog around
	 * that address. A geocoding error only hides the progress indicator.
	 */
	private void showStateSwitchDialog(final boolean isUserClickedToSameSate, final boolean isBreakButton) {
            showProgress();

            addSubscription(GetGeoInfoTask.createTask(getActivity()), new ResourceObserver<GetGeoInfoTask.GeoAddress>() {
				@Override
				public void onComplete() {

				}

				@Override
				public void onError(Throwable e) {
					e.printStackTrace();

					hideProgress();
				}

				@Override
				public void onNext(GetGeoInfoTask.GeoAddress addressData) {
					// mNextState is read when the address arrives, not when the request starts. A
					// later call to askForNotesAndLocation in between changes which state the
					// dialog is built for.
					mDialog = EnterInfoForLogDialog.createBase(DriverStateModifier.getModifier(mNextState), isUserClickedToSameSate, isBreakButton);
					setupStandardStateSwitchDialog(addressData.value);
					if (mDialog != null) {
						try {
							// Showing after the state has been saved throws IllegalStateException.
							// That exception is caught so the switch is dropped instead of
							// crashing, and the buttons go back to the current state.
							mDialog.show(getFragmentManager(), DrivingFragment.class.getName());
						} catch (IllegalStateException e) {
							e.printStackTrace();
							hideProgress();
							mDialog = null;
							updateState(mCurrentState);
						}
					} else {
						hideProgress();
					}
				}
			});
	}

	/**
	 * Dismisses only a visible dialog and keeps the reference, unlike closeDialog.
	 */
	public void hideEnterInfoDialog() {
		if (mDialog != null) {
			if (mDialog.isVisible()) {
				mDialog.dismiss();
			}
		}
	}

	/**
	 * A confirmation is applied here while attached. Otherwise it goes to DialogSwitchManager with
	 * mNextState, because the manager cannot read this field. A cancel while attached drops the
	 * dialog and restores the buttons to mCurrentState.
	 */
	private void setupStandardStateSwitchDialog(Address address) {
		mDialog.setup(address, new EnterInfoForLogDialog.OnValues() {

			@Override
			public void OnValuesConfirmed(String location, String note, HashMap<DriverStateModifier, Boolean> modifiers,
										  boolean isUserClickedToSameSate, boolean isBreakButton) {
                if (isAdded()) {
                    DrivingFragment.this.statSwitchValuesConfirmed(location, note, modifiers, isUserClickedToSameSate, isBreakButton);
                } else {
                    DialogSwitchManager.getmInstance().onValuesConfirmed(location, note, modifiers, isUserClickedToSameSate, isBreakButton, mNextState);
                }

			}

			@Override
			public void OnCancel() {
                if (isAdded()) {
                    mDialog = null;
                    updateState(mCurrentState);
                }
			}
		});
	}

	/**
	 * Applies a confirmed state switch to mNextState. The order of steps matters.
	 * setOrResetDrivingExpirationAlert receives the old mCurrentState, because mCurrentState is
	 * only reassigned near the end. Moving that assignment earlier would change what it is given.
	 */
	public void statSwitchValuesConfirmed(String location, String note, HashMap<DriverStateModifier, Boolean> modifiers, boolean isUserClickedToSameSate, boolean isBreakButton) {
		// Leaving Driving records a placeholder location for both the old and the new state
		// through CoordinatesHelper.
		if (mCurrentState == DriverState.Driving && mNextState != DriverState.Driving) {
			CoordinatesHelper.saveDummyLocationOnStateChange(getContext(), mCurrentState);
			CoordinatesHelper.saveDummyLocationOnStateChange(getContext(), mNextState);
		}
		try {
			// The modifier flags are copied into RulesHolder before any log entry is written, so
			// the entry and later rules runs see the same flags.
			RulesHolder.getInstance().setYM(modifiers.get(DriverStateModifier.DRIVING_YARD_MOVES));
			RulesHolder.getInstance().setPC(modifiers.get(DriverStateModifier.DRIVING_PERSONAL_USE));
			RulesHolder.getInstance().setOW(modifiers.get(DriverStateModifier.OIL_FIELD_EXEMPTION));
			RulesHolder.getInstance().setADC(modifiers.get(DriverStateModifier.ADVERSE_DRIVING_CONDITION));
			RulesHolder.getInstance().setIsNonDotTrip(modifiers.get(DriverStateModifier.NON_DOT_TRIP));
			RulesHolder.getInstance().setAGExemption(modifiers.get(DriverStateModifier.AG_EXEMPTION));

			// Returning to Driving while the break timer or completion label is shown resets the
			// panel to the start label.
			if (RulesHolder.getInstance().isRestBreakInProgress()
                    && mNextState == DriverState.Driving && (mView.findViewById(R.id.lyt_break_timer).getVisibility() == View.VISIBLE || mView.findViewById(R.id.txt_complete_break).getVisibility() == View.VISIBLE)) {
                mView.findViewById(R.id.txt_start_break).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.lyt_break_timer).setVisibility(View.GONE);
                mView.findViewById(R.id.txt_complete_break).setVisibility(View.GONE);
            }

            // Going off duty, to the sleeper berth or on duty while the completion label shows
            // keeps that label and calls stopRestBreak.
            if (mNextState == DriverState.OffDuty || mNextState == DriverState.SleepingBerth || mNextState == DriverState.OnDuty) {
                if (mView.findViewById(R.id.txt_complete_break).getVisibility() == View.VISIBLE) {
                    mView.findViewById(R.id.txt_start_break).setVisibility(View.GONE);
                    mView.findViewById(R.id.lyt_break_timer).setVisibility(View.GONE);
                    mView.findViewById(R.id.txt_complete_break).setVisibility(View.VISIBLE);
                    stopRestBreak();
                }
            }

			// The screen is kept on for Driving, for OnDuty with yard moves, for OffDuty with
			// personal use, and for OnDuty while plugged in; every other target clears the flag.
			// The plugged-in value comes from makeScreenOn in onResume.
			if (mNextState == DriverState.Driving || (mNextState == DriverState.OnDuty && modifiers.get(DriverStateModifier.DRIVING_YARD_MOVES))
					|| (mNextState == DriverState.OffDuty && modifiers.get(DriverStateModifier.DRIVING_PERSONAL_USE))
			|| (mNextState == DriverState.OnDuty && RulesHolder.getInstance().isPluggedIn())) {
				WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
				layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
				getActivity().getWindow().setAttributes(layoutParams);
			} else {
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

			// Off duty and sleeper berth drop the break and driving alarms from RulesHolder's
			// general alerts.
			if (mNextState == DriverState.OffDuty || mNextState == DriverState.SleepingBerth) {
				RulesHolder.getInstance().removeGeneralAlert(ViolationType.BREAK_ALARM);
				RulesHolder.getInstance().removeGeneralAlert(ViolationType.DRIVING_ALARM);
			}

            // Set only when entering OffDuty or SleepingBerth during a rest break. It is written
            // through updateNote after the new state is stored.
            String breakNote = "";
            if (mNextState == DriverState.OffDuty || mNextState == DriverState.SleepingBerth) {
                if (RulesHolder.getInstance().isRestBreakInProgress()) {
                    breakNote = "30-min break";
                }
            }

			// Nothing is written unless today's log exists and has at least one entry. In that
			// case mCurrentState stays as it was, but GettingStateTask still runs at the end.
			DailyLog currentDailyLog = DrivingFragmentHelper.getCurrentDailyLog();
			if (currentDailyLog != null && currentDailyLog.getEntries() != null && currentDailyLog.getEntries().size() > 0) {
				// A re-tap on the same state only appends the note to the current entry. Any other
				// case updates the current entry or creates a new one for mNextState.
				if (isUserClickedToSameSate && mCurrentState == mNextState) {
					DrivingFragmentHelper.addNoteToCurrentDrivingState(location, note, currentDailyLog, isBreakButton);
				} else {
					DrivingFragmentHelper.updateCurrentDailyLogEntryOrCreateNew(location, note, modifiers, currentDailyLog,
							getActivity(), mNextState, isBreakButton);
					// The event posts, the diagnostic handling and the state commit run only on a
					// real transition, not on a note for the same state.
					if (mCurrentState != mNextState) {
						if (mCurrentState == DriverState.Driving) {
							EventBus.getDefault().post(new MessageEvent(14));
						}
						if (mNextState == DriverState.Driving) {
							DrivingFragmentHelper.setOrResetDrivingExpirationAlert(mCurrentState, getActivity(), mLastResult);
							// Entering Driving with a null or empty location raises the
							// missing-required-data diagnostic at ORANGE and logs it as set, but
							// only if it is not already recorded, so repeats add nothing.
							if ((location == null || "".equals(location)) && !RulesHolder.getInstance()
									.getDataDiagnosticEvents()
									.containsKey(EldMalfunctionCode.MISSING_REQUIRED_DATA_DATA_DIAGNOSTIC
											.getDataDiagnosticViolationType())) {
								Log.i("DataDiagnostic", "MRDDD since the driver is in driving without entering location");

								RulesHolder.getInstance().addDataDiagnosticEvent(EldMalfunctionCode.
												MISSING_REQUIRED_DATA_DATA_DIAGNOSTIC.
												getDataDiagnosticViolationType(),
										AlertSeverity.ORANGE);
								DrivingFragmentHelper.logMalfunctionEvent(
										EldMalfunctionCode.MISSING_REQUIRED_DATA_DATA_DIAGNOSTIC, true,
										getActivity());
							}
							EventBus.getDefault().post(new MessageEvent(13));
						} else {
							// Any transition to a state other than Driving clears that diagnostic
							// if present and logs it as cleared.
							if (RulesHolder.getInstance()
									.getDataDiagnosticEvents()
									.containsKey(EldMalfunctionCode.MISSING_REQUIRED_DATA_DATA_DIAGNOSTIC
											.getDataDiagnosticViolationType())) {
								RulesHolder.getInstance()
										.removeDataDiagnosticEvent(EldMalfunctionCode.MISSING_REQUIRED_DATA_DATA_DIAGNOSTIC
												.getDataDiagnosticViolationType());
								DrivingFragmentHelper.logMalfunctionEvent(EldMalfunctionCode.MISSING_REQUIRED_DATA_DATA_DIAGNOSTIC, false, getActivity());
							}
						}

						ConnectionLog.d("CONNECTION", "Driver status change from " + mCurrentState.getNetworkName()
								+ " to " + mNextState.getNetworkName());
						// Commits the new state to this fragment and to RulesHolder together, so
						// that onResume later sees no difference between them.
						mCurrentState = mNextState;
						RulesHolder.getInstance().setCurrentState(mCurrentState);
						if (!breakNote.equals("")){
							RulesHolder.getInstance().updateNote(breakNote);
						}
					}
				}
			}
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		// The dialog reference is cleared even after a SQLException. GettingStateTask then reloads
		// the stored state, and the inherited observer brings the buttons in line with it.
		mDialog = null;
		addSubscription(GettingStateTask.createTask(), getDriverStateResourceObserver());
	}

	/**
	 * Only clears mSwitchState. The break panel itself is handled by the caller.
	 */
	private void stopRestBreak() {
		mSwitchState = false;
	}

	/**
	 * dismissAllowingStateLoss also works after the activity's state was saved. If it throws
	 * anyway, the error is printed and mDialog keeps its old value.
	 */
	private void closeDialog() {
		if (mDialog != null) {
			try {
				mDialog.dismissAllowingStateLoss();
				mDialog = null;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores the state and highlights its sStates index. A state not in sStates yields -1, which
	 * leaves no selector highlighted. During a rest break with a null mLastResult, the completion
	 * label is shown, because both timer checks fail.
	 */
	@Override
	public void updateState(DriverState state) {
		Log.d("UpdateState", "------------------------------------------");
		Log.d("UpdateState", "Inside updateState fn");
		Log.d("UpdateState", "DriverState " + state.getNetworkName());

		mCurrentState = state;
		int stateIndex = -1;
		for (int i = 0; i < sStates.length; ++i) {
			if (sStates[i] == state)
				stateIndex = i;
		}
		TextViewSwitcher.setSelected(mStateViews, stateIndex);
		setSelection(mStateSelectionViews, stateIndex);

        if (RulesHolder.getInstance().isRestBreakInProgress()) {
            mView.findViewById(R.id.txt_start_break).setVisibility(View.GONE);
            mView.findViewById(R.id.lyt_break_timer).setVisibility(mLastResult != null && mLastResult.getRestTimerLeft() != 0 ? View.VISIBLE : View.GONE);
            mView.findViewById(R.id.txt_complete_break).setVisibility(mLastResult != null && mLastResult.getRestTimerLeft() != 0 ? View.GONE : View.VISIBLE);
        } else {
            mView.findViewById(R.id.txt_start_break).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.lyt_break_timer).setVisibility(View.GONE);
            mView.findViewById(R.id.txt_complete_break).setVisibility(View.GONE);
        }

		Log.d("UpdateState", "End of updateState fn");
		Log.d("UpdateState", "------------------------------------------");

	}

	/**
	 * Stops the diagnostic poller so that it does not keep posting to a destroyed fragment.
	 * onCreateView also shuts down an earlier poller before making a new one.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(mScheduler != null && !mScheduler.isShutdown()) {
			mScheduler.shutdown();
		}
	}

	/**
	 * Receives results that DialogSwitchManager held while the fragment was detached. mNextState
	 * is set from the replayed request first, because statSwitchValuesConfirmed and
	 * showStateSwitchDialog both read the field. While detached, the request is not applied.
	 */
	private void registerDialogSwitchListener() {
		DialogSwitchManager.getmInstance().register(new ValuesListener() {
			@Override
            public void OnValuesConfirmed(String location, String note, HashMap<DriverStateModifier, Boolean> modifiers,
                                          boolean isUserClickedToSameSate, boolean isBreakButton, DriverState nextState) {
				mNextState = nextState;
				if (isAdded()) {
					DrivingFragment.this.statSwitchValuesConfirmed(location, note, modifiers, isUserClickedToSameSate, isBreakButton);
				}
			}

			@Override
			public void onCancel() {}

			@Override
			public void showStateSwitchDialog(boolean isUserClickedToSameSate, DriverState nextState) {
				mNextState = nextState;
				if (isAdded()) {
					DrivingFragment.this.showStateSwitchDialog(isUserClickedToSameSate, false);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// RulesHolder holds the authoritative state. When it differs from this fragment's copy,
		// the buttons and break panel are redrawn through updateState.
		DriverState driverState = RulesHolder.getInstance().getCurrentState();
		if (mCurrentState != null && mCurrentState != driverState) {
			mCurrentState = driverState;
			updateState(mCurrentState);
		}

		RulesHolder.getInstance().updateTrailerNameAndIds();

		MessageEvent codriverEvent = EventBus.getDefault().getStickyEvent(MessageEvent.class);
		PendingLogsEvent pendingLogEvent = EventBus.getDefault().getStickyEvent(PendingLogsEvent.class);

		// A sticky MessageEvent of type 5 triggers a check for pending co-driver approvals and is
		// then removed, so the check runs once per event and not on every resume.
		if (codriverEvent != null && codriverEvent.getType() == 5) {
			checkForPendingCodriverApprovals();
			EventBus.getDefault().removeStickyEvent(codriverEvent);
			Log.i(MessagingService.PUSH_NOTIFICATION_TAG, "Removing codriver event");
		}

		showPendingLogsWarning();

		makeScreenOn();
	}

	/**
	 * registerReceiver with a null receiver only returns the last sticky battery intent and
	 * registers nothing. Only AC and USB count as charging, so wireless charging or a missing
	 * extra (-1) count as not plugged in. The result feeds RulesHolder and the activity's
	 * screen-on flag.
	 */
	private void makeScreenOn() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = getContext().registerReceiver(null, filter);
		int status = 0;
		if (batteryStatus != null && batteryStatus.getExtras() != null) {
			status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			boolean isCharging = status == BatteryManager.BATTERY_PLUGGED_AC ||
					status == BatteryManager.BATTERY_PLUGGED_USB;
			if (isCharging) {
				RulesHolder.getInstance().setIsPluggedIn(true);
			} else {
				RulesHolder.getInstance().setIsPluggedIn(false);
			}

			if (isAdded()) {
				((DriverActivity)getActivity()).setScreenOnFlag(isCharging);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// onResume adds the pending-logs banner again, to the activity's shared alerts area.
		if (mAlertsToastForPendingLogsWarning != null)
			mAlertsToastForPendingLogsWarning.clear();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Needs a network connection; offline, it shows an error alert. A non-empty list of pending
	 * approvals offers to open ManageCoDriver with that list, and an empty or null list shows
	 * nothing.
	 */
	private void checkForPendingCodriverApprovals() {
		if (NetworkUtils.isOnline(getContext())) {
			showProgress();

			NetworkProvider
					.getProvider()
					.enqueueCall(NetworkProvider
									.getProvider()
									.getCoDriverService()
									.getPendingCoDriverApprovals(),
							new ApiCallback<ArrayList<ApprovedCoDriverDetails>>() {
								@Override
								public void onSuccess(final ArrayList<ApprovedCoDriverDetails> response) {
									hideProgress();
									if (response != null) {
										if (response.size() > 0) {
											DialogHelper.showAlert(getContext(),
													getString(R.string.pending_approval_heading),
													getString(R.string.codriver_pending_message),
                                                    getString(R.string.btn_ok),
                                                    getString(R.string.btn_cancel),
													new Runnable() {
														@Override
														public void run() {
															startFragment(ManageCoDriver.newInstance(response));
														}
													}
                                            );
                                        }
									}
								}

								@Override
								public void onFailure(ApiError apiError) {
									hideProgress();
								}
							});
		} else {
			DialogHelper.showAlert(getContext(),
					getString(R.string.error),
					getString(R.string.network_unavailabel_message));
		}
	}

	/**
	 * Sets the chat's active user to the stored user's first and last name and id. A missing user
	 * or a SQLException leaves the active user unchanged.
	 */
	private void setCurrentUser() {
		try {
			User currentUser = DatabaseProvider.getInstance().getUserDao()
					.queryForId(RulesHolder.getInstance().getCurrentUserId());
			if (currentUser != null) {
				String userName = currentUser.getFirstName() + " " + currentUser.getLastName();
				ChatManager.getInstance().setActiveUser(new CurrentUser(userName, currentUser.getId()));
				Log.i("Chat", "Current User: " + userName);
			}
		} catch (SQLException e) {
		}
	}

	/**
	 * On grant, it builds the same map fragment as onCreateView. On denial nothing happens here,
	 * and TedPermission shows the denied message.
	 */
	private void checkLocationPermissions() {
		PermissionListener permissionlistener = new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				final SupportMapFragment map = new SupportMapFragment();
				getChildFragmentManager().beginTransaction().replace(R.id.lyt_map, map).commit();
				map.getMapAsync(DrivingFragment.this);
			}

			@Override
			public void onPermissionDenied(List<String> deniedPermissions) {

			}
		};

		TedPermission.with(getContext())
				.setPermissionListener(permissionlistener)
				.setDeniedMessage(getString(R.string.permission_denied_alert))
				.setPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
				.check();
	}

	private void showBluetoothPermissionEnableDialog() {
		BluetoothHelper.askBluetoothPermission(requireActivity());
	}

	@Override
	public void onClientCreationFailed() {

	}

	@Override
	public void onSynchronisationCompleted() {

	}

	/**
	 * A null response falls back to today's date from the RulesHolder calendar. Either way, the
	 * stored last-send date is then checked for a data-transfer malfunction.
	 */
	private class FmcsaLastDateObserver implements Observer<FmscaLastDateResponse> {
		@Override public void onSubscribe(Disposable d) {

		}

		@Override
		public void onNext(FmscaLastDateResponse fmscaLastDateResponse) {
			PreferencesHelper pref = new PreferencesHelper(getActivity());
			if (fmscaLastDateResponse != null) {
				Log.d("DATE----->", fmscaLastDateResponse.getDay());
				Log.d("RESPONSE----->", fmscaLastDateResponse.getResponse());
				pref.setFmcsaLastSendDate(fmscaLastDateResponse.getDay());
			} else {
				Log.d("FMCSA----->", "NO DATA");
				pref.setFmcsaLastSendDate(DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar()));
			}
			DrivingFragmentHelper.checkDataTransferMalfunction(getActivity(), pref.getFmcsaLastSendDate());
		}

		@Override
		public void onError(Throwable e) {
			Log.e("Error", e.getMessage());
		}

		@Override
		public void onComplete() {

		}
	}

	/**
	 * After the alert is accepted, it opens the system app-details screen for this package through
	 * a "package:" URI, where the driver can grant permissions by hand.
	 */
	private void openApplicationInfoScreen(String dialogTitle, String dialogMessage) {
		DialogHelper.showAlert(requireContext(), dialogTitle, dialogMessage, () -> {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.parse("package:" + requireContext().getPackageName());
			intent.setData(uri);
			startActivity(intent, null);
		});
	}

	/**
	 * Opens the edit screen for today's daily log. With no current log nothing happens, and a
	 * query error is only printed.
	 */
	private View.OnClickListener mOnGraph = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (DrivingFragmentHelper.getCurrentDailyLog() != null)
					startFragmentWithStacking(DailyLogEditFragment.create(DrivingFragmentHelper.getCurrentDailyLog().getId()));
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Toggles by the map's current visibility, and showMap or hideMap persist the new choice.
	 */
	private View.OnClickListener mOnHideMap = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mView.findViewById(R.id.lyt_map).getVisibility() == View.VISIBLE) {
				hideMap();
			} else {
				showMap();
			}
		}
	};

	/**
	 * Enlarges the map area by hiding the large time panel, the tabs and their progress, and
	 * showing the compact progress row instead. In landscape the spacer is removed and the
	 * controls become half-transparent over the map.
	 */
	private View.OnClickListener mOnExpand = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mView.findViewById(R.id.btn_expand).setVisibility(View.GONE);
			mView.findViewById(R.id.btn_collapse).setVisibility(View.VISIBLE);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mView.findViewById(R.id.dummy_left).setVisibility(View.GONE);
				mView.findViewById(R.id.controls_left).setBackgroundColor(Color.argb(128, 100, 100, 100));
			}

			mView.findViewById(R.id.lyt_big_left_wrapper).setVisibility(View.GONE);
            mView.findViewById(R.id.lyt_tabs).setVisibility(View.GONE);
            mView.findViewById(R.id.txt_tab_hint).setVisibility(View.GONE);
            mView.findViewById(R.id.lyt_tab_progress).setVisibility(View.GONE);
            mView.findViewById(R.id.lyt_tab_left).setVisibility(View.GONE);

            mView.findViewById(R.id.lyt_collapsed_progress).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.lyt_collapsed_left).setVisibility(View.VISIBLE);
            mHideMapBtn.setVisibility(View.GONE);
            isMapExpanded = true;
        }
    };

	/**
	 * Reverses mOnExpand. In landscape the controls get an opaque background (alpha 255) again,
	 * and the hide-map button returns under the same height or landscape rule used in
	 * onCreateView.
	 */
	private View.OnClickListener mOnCollapse = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mView.findViewById(R.id.btn_expand).setVisibility(View.VISIBLE);
			mView.findViewById(R.id.btn_collapse).setVisibility(View.GONE);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mView.findViewById(R.id.dummy_left).setVisibility(View.VISIBLE);
				mView.findViewById(R.id.controls_left).setBackgroundColor(Color.argb(255, 100, 100, 100));
			}

			mView.findViewById(R.id.lyt_big_left_wrapper).setVisibility(View.VISIBLE);
			mView.findViewById(R.id.lyt_tabs).setVisibility(View.VISIBLE);
			mView.findViewById(R.id.txt_tab_hint).setVisibility(View.VISIBLE);
			mView.findViewById(R.id.lyt_tab_progress).setVisibility(View.VISIBLE);
			mView.findViewById(R.id.lyt_tab_left).setVisibility(View.VISIBLE);

			mView.findViewById(R.id.lyt_collapsed_progress).setVisibility(View.GONE);
			mView.findViewById(R.id.lyt_collapsed_left).setVisibility(View.GONE);

			if (DrivingFragment.getScreenHeightInDp(getActivity()) >= 650 || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mHideMapBtn.setVisibility(View.VISIBLE);
			}
            isMapExpanded = false;
        }
    };

	/**
	 * Opens the HOS details only after the first rules result has arrived.
	 */
	private View.OnClickListener mOnHOS = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mLastResult != null)
				startFragment(HOSFragment.create(mLastResult));
		}
	};

	private View.OnClickListener mOnAlerts = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startFragment(TabsListingFragment.createInstance(0));
		}
	};

	private View.OnClickListener mOnDocs = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startFragment(new DocsLoadingFragment());
		}
	};


	/**
	 * Runs on the UI thread through the scheduler started in onCreateView. The diagnostics button
	 * is shown and brought to the front while any data diagnostic event exists, and hidden
	 * otherwise.
	 */
	private Runnable mDiaganosticMonitor = new Runnable () {
		@Override
		public void run () {
			if (RulesHolder.getInstance().getDataDiagnosticEvents().size() > 0) {
				mDiagnosticBtn.setVisibility(View.VISIBLE);
				mDiagnosticBtn.bringToFront();
			} else {
				mDiagnosticBtn.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Its valueUpdated callback has an empty body.
	 */
	private LastSyncValueChangeListener mLastSyncValueChangeListener = new LastSyncValueChangeListener() {
		@Override public void valueUpdated() {
		}
	};
}
