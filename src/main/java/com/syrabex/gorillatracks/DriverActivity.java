/*
 * Runs the driver's main screen: it hosts the content fragments, reacts to ELD data, status and
 * event broadcasts, moves the driver between driving, on duty and personal use, and locks the UI
 * while the reported speed is above 3. Data comes in through broadcast receivers registered in
 * onCreate and onStart and leaves through database writes, RulesHolder updates, dialogs and
 * network tasks. The lock, the sliding banner (mShowAction/mHideAction) and the handler work as
 * one unit, and mHandler exists only after onStart. Pending accidents, fuel requests and documents
 * are sent one batch at a time, chained by a forced network broadcast. Logout first uploads
 * incomplete logs and may run a violation check. A periodic WorkManager sync is rescheduled on
 * each creation.
 */
package com.syrabex.gorillatracks;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.app.gorillasafety.R;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.syrabex.gorillatrack.model.Role;
import com.syrabex.gorillatrack.model.database.Accident;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogValue;
import com.syrabex.gorillatrack.model.database.DailyLogValueType;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.EldDocument;
import com.syrabex.gorillatrack.model.database.FuelInfo;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.eld.EldData;
import com.syrabex.gorillatrack.model.eld.EldEvent;
import com.syrabex.gorillatrack.model.eld.EldEventType;
import com.syrabex.gorillatrack.model.eld.EldStatus;
import com.syrabex.gorillatrack.model.network.ApprovedCoDriverDetails;
import com.syrabex.gorillatrack.model.network.EldUsedLastDate;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatracks.commonscreens.UpgradeRequiredDialog;
import com.syrabex.gorillatracks.commonscreens.companyinfo.CompanyInfoFragment;
import com.syrabex.gorillatracks.commonscreens.policies.PoliciesListFragment;
import com.syrabex.gorillatracks.commonscreens.signature.SignatureFragment;
import com.syrabex.gorillatracks.docs.DocsFragment;
import com.syrabex.gorillatracks.driverscreens.accident.AccidentFragment;
import com.syrabex.gorillatracks.driverscreens.accident.tasks.SendAccidentsTask;
import com.syrabex.gorillatracks.driverscreens.codriver.ManageCoDriver;
import com.syrabex.gorillatracks.driverscreens.confirmcar.ChangeVehicleFragment;
import com.syrabex.gorillatracks.driverscreens.confirmcar.ConfirmCarFragment;
import com.syrabex.gorillatracks.driverscreens.dailylogs.DailyLogsFragment;
import com.syrabex.gorillatracks.driverscreens.documents.DocumentsCategoryFragment;
import com.syrabex.gorillatracks.driverscreens.documents.tasks.SendDocumentsTask;
import com.syrabex.gorillatracks.driverscreens.driving.BaseDrivingFragment;
import com.syrabex.gorillatracks.driverscreens.driving.DrivingFragment;
import com.syrabex.gorillatracks.driverscreens.driving.LocalRadiusDriving;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.BaseEldDialog;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.ConfirmPersonalUseDialog;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.SwitchToOnDutyDialog;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.TamperedDialog;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.GetGeoInfoTask;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.UploadIncompleteLogTask;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.ViolationCheckTask;
import com.syrabex.gorillatracks.driverscreens.eld.EldInfoFragment;
import com.syrabex.gorillatracks.driverscreens.fuel.FuelFragment;
import com.syrabex.gorillatracks.driverscreens.fuel.tasks.SendFuelRequestsTask;
import com.syrabex.gorillatracks.driverscreens.inspections.InspectionsDOTFragment;
import com.syrabex.gorillatracks.driverscreens.inspections.InspectionsDVIRFragment;
import com.syrabex.gorillatracks.driverscreens.inspections.InspectionsVehicleFragment;
import com.syrabex.gorillatracks.driverscreens.setuprules.SettingsFragment;
import com.syrabex.gorillatracks.driverscreens.syncprogress.SyncDriverProgressFragment;
import com.syrabex.gorillatracks.driverscreens.vehicleinfo.VehicleInfoFragment;
import com.syrabex.gorillatracks.eventbus.MessageEvent;
import com.syrabex.gorillatracks.firebase.MessagingService;
import com.syrabex.gorillatracks.helpers.AdditionalDebugInfoHelper;
import com.syrabex.gorillatracks.helpers.DriverActivityHelper;
import com.syrabex.gorillatracks.helpers.DrivingDialogHelper;
import com.syrabex.gorillatracks.helpers.DrivingFragmentHelper;
import com.syrabex.gorillatracks.services.SyncHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.EldLogicReceiver;
import com.syrabex.gorillatracks.services.eld.EldMetaInfoSetter;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLog;
import com.syrabex.gorillatracks.services.enums.VehicleState;
import com.syrabex.gorillatracks.services.ibeacon.IBeaconMonitoringService;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.position.ActivityRecognizedService;
import com.syrabex.gorillatracks.services.position.CoordinatesHelper;
import com.syrabex.gorillatracks.services.position.PositionHelper;
import com.syrabex.gorillatracks.services.position.PositionTrackerHelper;
import com.syrabex.gorillatracks.services.position.PositionTrackerService;
import com.syrabex.gorillatracks.services.rules.AlertsService;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.InterfaceProtocol;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.services.rules.SubscriptionStatus;
import com.syrabex.gorillatracks.services.workers.SyncWorker;
import com.syrabex.gorillatracks.unidentifieddriver.UnIdentifiedLogsFragment;
import com.syrabex.gorillatracks.utils.BluetoothHelper;
import com.syrabex.gorillatracks.utils.CredentialsHelper;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.FirebaseUtils;
import com.syrabex.gorillatracks.utils.GorillaUtil;
import com.syrabex.gorillatracks.utils.Workers;
import com.syrabex.gorillatracks.utils.models.EventMessage;
import com.syrabex.hodinv.eldlib.application.EldApplication;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;
import com.syrabex.hodinv.eldlib.channel.bluetooth.BHelper;
import com.syrabex.hodinv.eldlib.channel.bluetooth.ConnectionInfo;
import com.syrabex.hodinv.eldlib.manager.BondStateManager;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DriverActivity extends BaseAuthActivity implements BaseEldDialog.BaseEldDialogDelegate, BondStateManager.BondStateListener {

	/**
	 * Action of the broadcast sent when a send batch completes; it is also in mNetworkState's
	 * filter, so a completion makes sendDataInBack run again and pick up the next kind of pending
	 * record.
	 */
	public static String ACTION_FORCE_SEND_DATA = "com.app.gorillafleetintelligence.DriverActivity.ACTION_FORCE_SEND_DATA";
	private static final String ACTION_NEW_STATUS = "com.app.gorillafleetintelligence.services.eld.ACTION_NEW_STATUS";
	private static final String KEY_STATUS = "com.app.gorillafleetintelligence.services.eld.EXTRA_STATUS";
	/**
	 * Number of TAMPERED or NOT_STARTED statuses counted in onEldStatus before the counter resets.
	 * A TAMPERED status at that point shows the tampered dialog.
	 */
	private static final int MAX_ALLOWED_ATTEMPTS = 10;
	private static final int REQUEST_ENABLE_BT_SCAN = 12;
	private static final int REQUEST_ENABLE_BT_CONNECT = 11;
	/**
	 * Used with String.matches, so the whole trimmed input must be digits: "123" passes, while
	 * "12.5" and "-4" fail.
	 */
	private static final String mRegexNumbersOnly = "\\d+";
	/**
	 * Maximum allowed odometer value.
	 */
	public static final int ODOMETER_MAX = 9999999;
	/**
	 * Minutes returned to the ELD logic before the next on-duty attempt; multiplied by MINUTE this
	 * gives 20 * 60000 = 1,200,000 ms.
	 */
	private static final int ON_DUTY_NEXT_TRY = 20;
	private static final int MINUTE  = 60*1000;
	/**
	 * Notification channel used by getBlutoothBackgroundNotification; the channel must already
	 * exist for the notification to show on newer platforms.
	 */
	final String GENERAL_CHANNEL_ID = "GorillaFleetIntelligence.General";
	/**
	 * Registered on the application context in onStart and unregistered in onDestroy. Any action
	 * other than ACTION_POWER_CONNECTED counts as unplugged.
	 */
	private final BroadcastReceiver mOnBatteryStateChangeReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v("BATTERY", action);
			if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
				RulesHolder.getInstance().setIsPluggedIn(true);
				ConnectionLog.d("ADDITIONAL_DEBUG_TAG", "Power Connection Detected");
			} else {
				RulesHolder.getInstance().setIsPluggedIn(false);
				ConnectionLog.d("ADDITIONAL_DEBUG_TAG", "Power Disconnection Detected");
			}
			// setScreenOnFlag can set the plugged-in flag back to true after a disconnect when the
			// driver state alone keeps the screen on, for example while Driving.
			setScreenOnFlag(action.equals(Intent.ACTION_POWER_CONNECTED));
		}
	};

	/**
	 * Shows a warning for the RESULT_FAILURE action registered in registerHMACReceiver; the
	 * intent's contents are not read.
	 */
	public BroadcastReceiver mHMACReceiver =  new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DialogHelper.showAlert(DriverActivity.this, getString(R.string.warning), getString(R.string.hmac_authentication_error));
		}
	};

	private PendingIntent mActivityRecognitionPendingIntent;
	private EnumSet<ViolationType> mAvailableViolation;
	/**
	 * Busy flag so that sendDataInBack starts at most one send task at a time; only mOnSendDone
	 * clears it.
	 */
	private boolean mIsSending = false;

	/**
	 * Shared by all three send tasks. Completion clears the busy flag and broadcasts
	 * ACTION_FORCE_SEND_DATA, so a new pass queries again and starts whichever kind still has
	 * pending rows; an error only clears the flag and does not chain.
	 */
	Observer<Object> mOnSendDone = new Observer<Object>() {

		@Override
		public void onError(Throwable e) {
			mIsSending = false;
		}

		@Override
		public void onComplete() {
			mIsSending = false;
			sendBroadcast(new Intent(ACTION_FORCE_SEND_DATA));
		}

		@Override
		public void onSubscribe(Disposable d) {
		}

		@Override
		public void onNext(Object s) {

		}
	};
	/**
	 * The tampered dialog.
	 */
	private BaseEldDialog mDialogTampered;
	/**
	 * Counts consecutive TAMPERED or NOT_STARTED statuses; it goes back to 0 on a CONNECTED
	 * transition or after reaching MAX_ALLOWED_ATTEMPTS.
	 */
	private int mTamperedCounter = 0;
	/**
	 * Last status accepted by onEldStatus. Only NOT_STARTED, CONNECTED and TAMPERED are ever
	 * stored, so other statuses leave the previous value in place.
	 */
	private volatile EldStatus mLastStatus;
	/**
	 * Banner actions: getShowAction and getHideAction swap these between real runnables and
	 * kEmptyAction, so a call while the banner is animating does nothing.
	 */
	private Runnable mShowAction = null;
	private Runnable mHideAction = null;
	/**
	 * Created in onStart; anything that posts through it, such as showDashboardFragment or
	 * cancelBlockUI, needs onStart to have run first.
	 */
	private Handler mHandler = null;
	/**
	 * True while the speed from the last ELD data is above 3; dispatchTouchEvent and isUIEnabled
	 * then swallow input and show the banner.
	 */
	private boolean mBlockUI = false;
	/**
	 * Reused by isTouchInsideView for every tab button check to avoid allocating a Rect per touch
	 * event.
	 */
	private Rect mTabLytRect = new Rect();
	private AlertDialog mDialog;
	private FrameLayout mMsg;
	private FrameLayout mMovingMsg;
	/**
	 * Ensures the personal-use prompt on the CONNECTED status is asked only once per activity
	 * instance.
	 */
	private boolean mOnceShown = false;
	/**
	 * Set the first time the unsigned-log warning is shown, so later calls to
	 * showCertificateDialogIfNeeded only record the violation set.
	 */
	private boolean mCirtificateFailureDialogShown = false;
	private PreferencesHelper mPreferencesHelper;
	/**
	 * Last known online state; mNetworkState syncs only when this flips or on a forced send, so
	 * repeated connectivity broadcasts with the same state are ignored.
	 */
	private boolean mCurrentNetworkStatus;
    /**
     * Set in onPause and cleared in onResume. ELD callbacks and the odometer prompt check it to
     * bring the activity back to the front first.
     */
    private boolean isPaused = false;
	/**
	 * Filled from the version broadcast in mOnSimmaVersion; hardwareVersion also decides
	 * getDeviceType.
	 */
	int softwareVersion;
	int hardwareVersion;

	private final BroadcastReceiver mOnBluetoothStateChangeReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			doAfterBluetoothStateChange(intent);
		}
	};
	private PositionTrackerService mPositionTrackerService;
    private boolean hasPoppedUp = false;

	/**
	 * True only between onServiceConnected and an unbind or disconnect. onExit and onDestroy use
	 * it, while stopPositionTracking uses mIsBound, which is set as soon as bindService is called.
	 */
	private boolean mServiceBound;

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mServiceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			PositionTrackerService.MyBinder myBinder = (PositionTrackerService.MyBinder) service;
			mPositionTrackerService = myBinder.getService();
			mServiceBound = true;
		}
	};
	private boolean mIsBound = false;

	/**
	 * Receives each ELD data sample; goDriving and goOnDuty are the state callbacks of
	 * EldLogicReceiver, and goOnDuty returns the delay in milliseconds before the next attempt.
	 */
	private EldLogicReceiver mOnNewEldData = new EldLogicReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Nothing is processed while the initial sync screen is showing, so state changes
			// cannot start before sync has finished.
			if (getCurrentFragment() instanceof SyncDriverProgressFragment)
				return;
			super.onReceive(context, intent);
			EldData data = EldService.getData(intent);

			// A value of -1 marks a missing reading, so a pending login event is sent only once
			// the sample carries both engine hours and odometer.
			if (data.getEngineHours() != -1 && data.getOdometer() != -1) {
				PreferencesHelper preferencesHelper = new PreferencesHelper(context);
				if (preferencesHelper.isLoginEventPending()) {
					NetworkProvider provider = NetworkProvider.getProvider();
					provider.loginEvent(context);
				}
			}

			// Any movement cancels a running switch-to-on-duty countdown, so the driver is not
			// moved to on duty while the vehicle rolls again.
			if (SwitchToOnDutyDialog.getInstance() != null && data.getSpeed() > 0) {
				Log.d("OnDutyCountDownTimer", "Stopping count down because speed > 0 was received.");
				SwitchToOnDutyDialog.stopAndDismissTimer();
			}

			// Recomputed on every sample. Speed 3.0 unlocks and 3.1 locks; when locked, the
			// dashboard is forced to the front.
			mBlockUI = shouldBlockUi(data.getSpeed());
			if (mBlockUI) {
				showDashboardFragment();
			}
			// Reports ELD use at most once per day. setDayEldConnected records today and returns
			// the date string that is sent to the server.
			if (!RulesHolder.getInstance().checkEldUsedToday(context)) {
				String currentDate = RulesHolder.getInstance().setDayEldConnected();
				EldUsedLastDate body = new EldUsedLastDate();
				body.setLastEldUsedDate(currentDate);
				body.setUserId(RulesHolder.getInstance().getCurrentUserId());
				NetworkProvider provider = NetworkProvider.getProvider();
				provider.getEldLastUsedService(context, body);
			}
			RulesHolder.getInstance().updateDistanceAndEngineHours(data.getOdometer(), data.getEngineHours());
		}

		@Override
		protected void goDriving() {
			// When the app is in the background, the pop-up timestamp is reset to 0 before
			// upActivity so its canPopupNow check does not block bringing the screen forward.
			if (isPaused) {
				GorillaApplication.setLastPoppedUpTimestamp(0);
				upActivity();
			}else{
				showDashboardFragment();
			}
			startActivityRecognitionService();
			// Activity recognition is (re)started even when already driving, but the state update
			// and address lookup run only on the transition into Driving.
			if (RulesHolder.getInstance().getCurrentState() == DriverState.Driving)  {
				Log.d("UpdateState", "getCurrentState() == Driving");
				return;
			}
			updateState(DriverState.Driving);
			GetGeoInfoTask.createTask(getApplicationContext()).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(getOnGetAddressForDrivingAction());
		}

		@Override
		protected long goOnDuty() {
			// Local radius cycles are not switched to on duty here
			if (RulesHolder.getInstance().getCycleType().isLocalRadius()) {
				// Local radius drivers stay in their current state, and the ELD logic still gets a
				// 20-minute retry delay.
				return ON_DUTY_NEXT_TRY * MINUTE;
			}
			if (isPaused) {
				GorillaApplication.setLastPoppedUpTimestamp(0);
				upActivity();
			}
            // The address is looked up on a new thread and handled on the main thread, so the
            // state is checked again inside the callback: if the driver is no longer Driving when
            // the address arrives, nothing changes.
            GetGeoInfoTask.createTask(getApplicationContext()).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<GetGeoInfoTask.GeoAddress>() {
				@Override
				public void accept(GetGeoInfoTask.GeoAddress geoAddress) throws Exception {
                    if (RulesHolder.getInstance().getCurrentState() == DriverState.Driving) {
						String location = RulesHolder.getLocationFromAddress(geoAddress.value);
						try {
							Log.d("ONDUTY", "above to show");
							// AOBRD switches to on duty at once and drops the keep-screen-on flag.
							// Otherwise a screen that is off switches directly, and a screen that
							// is on gets the confirmation dialog after 1.5 s.
							if (new PreferencesHelper(DriverActivity.this).getIsAOBRD()) {
								ConnectionLog.d("MNS", "Date : " + DateFormatter.getCurrentDateTimeString() + ", method name: getOnGetAddressForOnDutyAction Driver state : onduty, Note : AOBRD");
								getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                DrivingDialogHelper.goOnDuty(DriverActivity.this, location);
								updateState(DriverState.OnDuty);
							} else {
								ConnectionLog.d("MNS", "Date : " + DateFormatter.getCurrentDateTimeString() + ", method name: getOnGetAddressForOnDutyAction Driver state : onduty, ");
								PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
								// isScreenOn is used below API 20, where isInteractive is not
								// available.
								boolean isScreenOn = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH ? pm.isScreenOn() : pm.isInteractive(); // check if screen is on
								if (!isScreenOn) {
                                    DrivingDialogHelper.goOnDuty(getContext(), location);
									updateState(DriverState.OnDuty);
								} else {
									postDelayedSwitchToOnDuty(location);
								}
							}
							Log.d("ONDUTY", "shown");
						} catch (IllegalStateException e) {
							e.printStackTrace();
							// the activity state is already saved, so the dialog can't be shown;
							// switch to on duty directly
							Log.d("ONDUTY", "force go onduty");
							ConnectionLog.d("MNS", "Date : " + DateFormatter.getCurrentDateTimeString() + ", method name: getOnGetAddressForOnDutyAction Driver state : onduty, Note : forced to go onduty");
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            DrivingDialogHelper.goOnDuty(DriverActivity.this, location);
							updateState(DriverState.OnDuty);
						}
					}
				}
			});
			// Runs right after the lookup is subscribed, not after it finishes, so recognition
			// stops even if the callback later finds the driver is no longer Driving.
			stopActivityRecognitionService();
			return ON_DUTY_NEXT_TRY * MINUTE;
		}
	};

	/**
	 * Picks the state to record for movement: local radius cycles record OnDuty and leave the
	 * screen flags alone, while other cycles keep the screen on and record Driving.
	 */
	private Consumer<GetGeoInfoTask.GeoAddress> getOnGetAddressForDrivingAction() {
		if (RulesHolder.getInstance().getCycleType().isLocalRadius()) {
			return DriverActivityHelper.getOnGetAddressForMovingAction(getApplication(), DriverState.OnDuty);
		} else {
			// Set the screen to stay on while driving
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			getWindow().setAttributes(lp);
			return DriverActivityHelper.getOnGetAddressForMovingAction(getApplication(), DriverState.Driving);
		}
	}

	/**
	 * Checked when the address arrives: the personal-use prolong dialog appears only if the driver
	 * is still OffDuty with personal conveyance enabled.
	 */
	private Consumer<GetGeoInfoTask.GeoAddress> getOnGetAddressForOnPersonalUse() {
		return new Consumer<GetGeoInfoTask.GeoAddress>() {
			@Override
			public void accept(GetGeoInfoTask.GeoAddress geoAddress) throws Exception {
				if (RulesHolder.getInstance().getCurrentState() == DriverState.OffDuty) {
					ConnectionLog.d("MNS", "Date : " + DateFormatter.getCurrentDateTimeString() + ", method name: getOnGetAddressForOnPersonalUse Driver state : offduty  current time");
					if (RulesHolder.getInstance().getPC()) {
						String location = RulesHolder.getLocationFromAddress(geoAddress.value);
						try {
							Log.d("OFF DUTY PERSONAL USE", "above to show");
							ConfirmPersonalUseDialog confirm = ConfirmPersonalUseDialog.createForProlongUse(location);
							// The dashboard's enter-info dialog is closed first so it cannot cover
							// the confirmation.
							closeEnterInfoDialogIfShown();
							confirm.show(getSupportFragmentManager(), ConfirmPersonalUseDialog.class.getSimpleName());
							Log.d("OFF DUTY PERSONAL USE", "shown");
						} catch (IllegalStateException e) {
							e.printStackTrace();
							// the activity state is already saved, so the dialog can't be shown;
							// stay in personal use
							Log.d("OFF DUTY PERSONAL USE", "force to stay in personal use, off duty");
						}
					}
				}
			}
		};
	}

	private void closeEnterInfoDialogIfShown() {
		ContentFragment fragment = getCurrentFragment();
		if(fragment instanceof DrivingFragment){
			((DrivingFragment)fragment).hideEnterInfoDialog();
		}
	}

	/**
	 * Called on engine-on while off duty with personal use; local radius cycles skip the prompt.
	 */
	private void askToProlongPersonaUse() {
		Log.d(DriverActivity.class.getSimpleName(), "Ask for personal use prolongation when Engine ON event has been received.");
		if (!RulesHolder.getInstance().getCycleType().isLocalRadius()) {
			GetGeoInfoTask.createTask(getApplicationContext()).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(getOnGetAddressForOnPersonalUse());
		}
	}

	/**
	 * Handles each ELD status from the status broadcast and from onStart, updating the tampered
	 * counter and the UI lock.
	 */
	private void onEldStatus(EldStatus status) {
		// Must run before mLastStatus is updated, because it detects the transition into TAMPERED
		// by comparing with the previous value.
		checkTamperedForDailyLogValue(status);
		if (status != mLastStatus) {
			// Repeats of the same status skip this switch; CONNECTED after any other stored status
			// resets the tampered counter.
			switch (status) {
				case NOT_STARTED:
					mLastStatus = status;
					break;
				case CONNECTED:
					mTamperedCounter = 0;
					mLastStatus = status;
					break;
				case TAMPERED:
					mLastStatus = status;
					break;
				default:
					break;
			}
		}
		// With the counter at 0, ten such statuses raise it to 10 and the eleventh resets it and,
		// if TAMPERED, shows the dialog. Drivers marked exempt from ELD are never counted.
		if ((EldStatus.TAMPERED == status || EldStatus.NOT_STARTED == status)
				&& !new PreferencesHelper(getApplicationContext()).isExemptFromEld()) {
			Log.d(TamperedDialog.class.getSimpleName(), "tampered state: " + mTamperedCounter);
			if (mTamperedCounter < MAX_ALLOWED_ATTEMPTS) {
				mTamperedCounter++;
			} else {
				Log.d(TamperedDialog.class.getSimpleName(), "tampered state reset, show dialog");
				mTamperedCounter = 0;
				if (EldStatus.TAMPERED == status) {
					showTamperedDialog(R.layout.dialog_tampered);
				}
			}
			cancelBlockUI();
			hasPoppedUp = false;
		}
		// Any status except CONNECTED lifts the UI lock, because speed from a disconnected device
		// can no longer be relied on.
		if (status != EldStatus.CONNECTED) {
			cancelBlockUI();
			hasPoppedUp = false;
		}
	}

	/**
	 * Under AOBRD, writes an ELD_TAMPERED log value once per transition into TAMPERED, and only if
	 * Bluetooth is on and the driver is Driving or OnDuty.
	 */
	private void checkTamperedForDailyLogValue(EldStatus status) {
		// AOBRD: log the moment the ELD becomes tampered while on duty or driving
		if (new PreferencesHelper(getApplicationContext()).getIsAOBRD() && mLastStatus != EldStatus.TAMPERED
				&& status == EldStatus.TAMPERED && BluetoothHelper.isBluetoothEnabled(this)) {
			DriverState state = RulesHolder.getInstance().getCurrentState();
			if (state == DriverState.Driving || state == DriverState.OnDuty) {
				createEldStateDailyLogValue(DailyLogValueType.ELD_TAMPERED);
			}
		}
	}

	/**
	 * Creates a log value in today's daily log stamped with the last ELD engine hours and odometer
	 * and the current time in minutes, then refreshes the daily log so it includes the new row.
	 * SQL errors are only printed.
	 */
	protected void createEldStateDailyLogValue(DailyLogValueType type) {
		try {
			DailyLog currentDailyLog = RulesHolder.getInstance().getDailyLogForToday();
			DailyLogValue dlv = new DailyLogValue(currentDailyLog);
			dlv.setType(type);
			// The stored value is the enum's name, so ELD_TAMPERED is saved as the text
			// "ELD_TAMPERED".
			dlv.setValue(type.name());
			EldData lastData = EldService.getLastData(this);
			dlv.setEngineHours(lastData.getEngineHours());
			dlv.setOdometer(lastData.getOdometer());
			dlv.setValueTime(RulesHolder.getMinutes(RulesHolder.getInstance().getCalendar()));
			EldMetaInfoSetter.setMetaInfo(this, dlv);
			DatabaseProvider.getInstance().getDailyLogValueDao().create(dlv);
			DatabaseProvider.getInstance().getDailyLogDao().refresh(currentDailyLog);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the tampered dialog with its ignore button.
	 */
	public void showTamperedDialog(int layoutId) {
		showTamperedDialog(layoutId, true);
	}

	/**
	 * Replaces any dialog already shown, so at most one tampered dialog is held in
	 * mDialogTampered. Failures from dismissing or from showing after the state is saved are
	 * swallowed.
	 */
	public void showTamperedDialog(int layoutId, boolean showIgnoreButton) {
		if (mDialogTampered != null) {
			try {
				mDialogTampered.dismiss();
			} catch (Exception e) {
			}
		}
		mDialogTampered = new TamperedDialog();
		mDialogTampered.setDelegate(this);
		mDialogTampered.setLayoutId(layoutId);
		mDialogTampered.showIgnoreBtn(showIgnoreButton);
		try {
			mDialogTampered.show(getSupportFragmentManager(), TamperedDialog.class.getName());
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes each status to onEldStatus, then on a CONNECTED status asks once to prolong personal
	 * use if the driver is OffDuty, personal use is enabled and the last recorded engine status is
	 * on.
	 */
	private BroadcastReceiver mOnNewEldStatus = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			EldStatus status = EldService.getStatus(intent);
			DriverActivity.this.onEldStatus(status);
			if (status == EldStatus.CONNECTED && !mOnceShown) {
				DriverState state = RulesHolder.getInstance().getCurrentState();
				boolean pcEnabled = RulesHolder.getInstance().getPC();
				if (state == DriverState.OffDuty && pcEnabled) {
					ConnectionLog.d("MNS", "Date : " + DateFormatter.getCurrentDateTimeString() + ", method name: mOnNewEldEvent Driver state : off duty  current time");
					if (mPreferencesHelper.getLastEngineStatus()) {
						Log.d("CONNECTION", "ENGINE_ON in NewEldStatus");
						askToProlongPersonaUse();
						mOnceShown = true;
					}
				}
			}
		}
	};
	/**
	 * Stores engine on/off events as ENGINE_ON log values and reacts to engine start; other event
	 * types are ignored.
	 */
	private BroadcastReceiver mOnNewEldEvent = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getCurrentFragment() instanceof SyncDriverProgressFragment)
				return;

			EldEvent event = EldService.getEvent(intent);
			if (event.getType() == EldEventType.ENGINE_ON) {

				// Without a logged-in user there is no daily log to write to.
				if (RulesHolder.getInstance().getCurrentUser() == null)
					return;

				try {
					DailyLogValue latestEngineOnDailyLogValue = RulesHolder.getInstance().getLastDailyLogValueWithEngineOnOffStatus();

					// A value equal to the latest stored engine on/off value is skipped, so
					// repeated "true" events neither add rows nor prompt again.
					if (latestEngineOnDailyLogValue != null && latestEngineOnDailyLogValue.getValue().equals(event.getValue())) {
						Log.d("CONNECTION", "Skipping creating DailyLogValue for Engine status since the latest available value is same as the new one");
						Log.d("CONNECTION", "latestEngineOnDailyLogValue.getValue: " + latestEngineOnDailyLogValue.getValue());
						Log.d("CONNECTION", "event.getValue(): " + event.getValue());
						return;
					}

					DailyLog currentDailyLog = RulesHolder.getInstance().getDailyLogForToday();
					DailyLogValue dlv = new DailyLogValue(currentDailyLog);
					dlv.setType(DailyLogValueType.ENGINE_ON);
					dlv.setValue(event.getValue());

					dlv.setValueTime(RulesHolder.getMinutes(RulesHolder.getInstance().getCalendar()));
					EldMetaInfoSetter.setMetaInfo(context, dlv);

					Log.d("CONNECTION", "Saving ENGINE_ON value in DailyLogValue: " + event.getValue());
					DatabaseProvider.getInstance().getDailyLogValueDao().create(dlv);
					DatabaseProvider.getInstance().getDailyLogDao().refresh(currentDailyLog);
					DriverState state = RulesHolder.getInstance().getCurrentState();
					boolean pcEnabled = RulesHolder.getInstance().getPC();
					// The value is compared as text; "true" in any case means the engine started.
					if ("true".equalsIgnoreCase(event.getValue())) {

						Log.d("CONNECTION", "ENGINE_ON in NewEldEvent");
						if (state == DriverState.OffDuty && pcEnabled) {
							ConnectionLog.d("MNS", "Date : " + DateFormatter.getCurrentDateTimeString() + ", method name: mOnNewEldEvent Driver state : off duty  current time");
							askToProlongPersonaUse();
						} else if (state == DriverState.OnDuty && mPreferencesHelper.shouldResetYardMoves()) {
							SyncHelper.resetToOnDutyIfYardMoves(getContext());
						}

						if (RulesHolder.getInstance().getYM()) {
							mPreferencesHelper.setShouldResetYardMoves(true);
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	};


	/**
	 * Registered in onStart and removed in onStop; every location provider change either shows the
	 * GPS alert or closes it and checks the location settings again.
	 */
	private BroadcastReceiver mLocationListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!PositionHelper.isGPSEnabled(getApplicationContext())) {
				showGPSAlert();
			} else {
				closeGPSAlert();
				createLocationRequest();
			}
		}
	};
	/**
	 * Reacts to connectivity, Wi-Fi and forced-send broadcasts. A forced send always syncs, even
	 * when the online state has not changed.
	 */
	private BroadcastReceiver mNetworkState = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean current = NetworkUtils.isOnline(context);
			if (mCurrentNetworkStatus != current || ACTION_FORCE_SEND_DATA.equals(intent.getAction())) {
				Log.d("NETWORK_CHANGE", "networkstatus:" + current + " action:" + intent.getAction());
				mCurrentNetworkStatus = current;
				sendDataInBack(context);
			}
		}
	};
	/**
	 * No-op placeholder for the banner actions while the banner is animating or hidden.
	 */
	private Runnable kEmptyAction = new Runnable() {
		@Override
		public void run() {
		}
	};
	/**
	 * Registered in onCreate through EldService and unregistered in onDestroy; the toast is posted
	 * through mHandler onto the main thread.
	 */
	private BroadcastReceiver mOnUnIdentifiedSyncStarted = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("GTDialog","content-->"+String.valueOf(this));
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getContext(), getString(R.string.un_identified_log_sync_started), Toast.LENGTH_SHORT).show();
				}
			});
		}
	};
	/**
	 * Opens the odometer offset suggestion dialog with false as its second argument.
	 */
	private BroadcastReceiver mOnOdometerSuggestion = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DialogHelper.showOdometerSuggestionDialog(DriverActivity.this, false);
		}
	};
	/**
	 * && binds tighter than ||, so the dialog shows on the first retry when not driving, or on the
	 * last retry while driving.
	 */
	private BroadcastReceiver mTamperedDialogReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final boolean firstRetry = intent.getBooleanExtra("com.app.gorillafleetintelligence.services.eld.EXTRA_FIRST_RETRY", false);
			final boolean lastRetry = intent.getBooleanExtra("com.app.gorillafleetintelligence.services.eld.EXTRA_LAST_RETRY", false);
			Log.i("CONNECTION", "CurrentState: " + RulesHolder.getInstance().getCurrentState());
			Log.i("CONNECTION", "firstRetry: " + firstRetry);
			Log.i("CONNECTION", "lastRetry: " + lastRetry);
			if ((RulesHolder.getInstance().getCurrentState() != DriverState.Driving) && firstRetry || ((RulesHolder.getInstance().getCurrentState() == DriverState.Driving) && lastRetry)) {
				showTamperedDialog(R.layout.dialog_tampered);
			}

		}
	};
	/**
	 * Receives firmware versions. On the first match, this opens the force-update screen in place
	 * of the current fragment.
	 */
	private BroadcastReceiver mOnSimmaVersion = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("SIMMA_OTA", "onReceive");
			softwareVersion = EldService.getSimmaSoftwareVersion(intent);
			hardwareVersion = EldService.getSimmaHardwareVersion(intent);

			if (mPreferencesHelper == null)
				mPreferencesHelper = new PreferencesHelper(getContext());

			if (getDeviceType() == null)
				return;
			// The version has been received, so the pending version check is marked done; turning
			// Bluetooth off sets it back to needed.
			mPreferencesHelper.setSimmaVersionCheckNeeded(false);
			// The upgrade runs only when the preference requests it, the software version is below
			// 63, and no update is already running.
			if (mPreferencesHelper.isSimmaFirmwareUpgradeNeeded() && 63 > softwareVersion && !EldService.isSimmaOTAStarted()) {
				Log.d("SIMMA_OTA", "Update SimmaFirmWare " + EldService.isSimmaOTAStarted());
				// Marked started before the screen opens so later version broadcasts cannot open a
				// second update screen; Bluetooth turning off clears the mark.
				EldService.setSimmaOTAStarted(true);
				removeFragmentFromBackStack(getCurrentFragment());
				Bundle bundle = new Bundle();
				bundle.putInt("hardware", hardwareVersion);
				bundle.putInt("software", softwareVersion);
				SimmaFirmwareForceUpdateFragment fragment = new SimmaFirmwareForceUpdateFragment();
				fragment.setArguments(bundle);
				startFragment(fragment);
			}
		}
	};
	private BroadcastReceiver mOnOdometerRequest = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showOdometerInputDialog();
		}
	};

	/**
	 * Registered in onStart with the activity as context; the alert is skipped once the activity
	 * is finishing.
	 */
	private BroadcastReceiver mOnCheckLoadReminderPopUp = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)  {
			if (((Activity) context).isFinishing()) {
				return;
			}
			DialogHelper.showAlert(context, getString(R.string.check_load_reminder_popup_title), getString(R.string.text_check_load_reminder_popup_message));
		}
	};

	/**
	 * Asked before UI actions; while locked it closes the drawer, runs the banner's show action
	 * and refuses.
	 */
	@Override
	public boolean isUIEnabled() {
		if (mBlockUI) {
			if (isDrawerOpen()) {
				toggleMenu();
			}
			mShowAction.run();
			return false;
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ConnectionLog.d("DriverActivity", "OnCreate called");
		setContentView(R.layout.activity_driver);
		mPreferencesHelper = new PreferencesHelper(getApplicationContext());


		ConnectionLog.d("CONNECTION", "registering bond Receiver");
		// Registers this activity for bond requests, which arrive in bondDevice; onDestroy
		// unregisters it.
		BondStateManager.getmInstance().register(this);

		setup();
		initUnidentifiedLogProgress();
		setupFleetOpsMenu();

		EldService.registerRecieverForUnIdentifiedSyncStart(this, mOnUnIdentifiedSyncStarted);
		CredentialsHelper credentialHelper = new CredentialsHelper(getApplicationContext());
		findViewById(R.id.menu_mechanic).setVisibility(
				credentialHelper.isDualRoles() ? View.VISIBLE : View.GONE);
		// Trailer changes are hidden when the driver works without a vehicle.
		if (RulesHolder.getInstance().getVehicleState() == VehicleState.NON_VEHICLE) {
			View view = findViewById(R.id.menu_change_trailer);
			if (view != null)
				view.setVisibility(View.GONE);
		}
		mMsg = (FrameLayout) findViewById(R.id.lyt_msg);
		mMovingMsg = (FrameLayout) mMsg.findViewById(R.id.moving_msg);
		registerNetworkChangeReceiver();
		EldService.registerReceiverForEldData(getApplicationContext(), mOnNewEldData);
		EldService.registerReceiverForEldStatus(getApplicationContext(), mOnNewEldStatus);
		EldService.registerReceiverForEldEvent(getApplicationContext(), mOnNewEldEvent);
		EldService.registerReceiverForSimmaVersion(getApplicationContext(), mOnSimmaVersion);
		EldService.registerOdometerRequestReceiver(getApplicationContext(), mOnOdometerRequest);
		EldService.registerOdometerOffsetSuggestionReceiver(getApplicationContext(), mOnOdometerSuggestion);
		registerHMACReceiver();
		AdditionalDebugInfoHelper.registerAdditionalInfoChangeReceiver(this);
		RulesHolder.getInstance().setOBD2OdometerSuggestionShown(false);
		RulesHolder.getInstance().setOBD2OffsetUpdated(false);
		startWorkers();
		mCurrentNetworkStatus = NetworkUtils.isOnline(this);
		// The Bluetooth receiver is registered only for ELD or AOBRD users; onDestroy checks the
		// same preferences and catches the error if they changed in between.
		if (mPreferencesHelper.getUseEld() || mPreferencesHelper.getIsAOBRD()) {
			IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			registerReceiver(mOnBluetoothStateChangeReciever, bluetoothFilter);
		}
		MalfunctionLog.setAppVersion("3.4.10","release", Vehicle.getHardwareDeviceKey(getContext()),
				EldService.getDeviceAddress(getContext()),RulesHolder.getInstance().getSerialKey());
		ConnectionLog.setAppVersion("3.4.10","release",Vehicle.getHardwareDeviceKey(getContext()),
				EldService.getDeviceAddress(getContext()),RulesHolder.getInstance().getSerialKey());
		// Broadcasts event type 9 on the EventBus at startup.
		EventBus.getDefault().post(new MessageEvent(9));
		// A previous login applied for this user and vehicle goes straight to the dashboard and
		// returns early; every other case, including a database error, starts the sync screen.
		if(credentialHelper.isWasLogin()) {
			try {
				User user = DatabaseProvider.getInstance().getUserDao().queryForId(credentialHelper.getUserId());
				if(user != null && user.getVehicle() != null && credentialHelper.wasApply(user.getId(), user.getVehicle().getId())){
					RulesHolder.getInstance().setCurrentUserId(credentialHelper.getUserId());
					NetworkProvider.getProvider().setLoginData(credentialHelper.getUserId(), user.getVehicle().getId());
					startFragment(DrivingFragment.getDashboard());
					return;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		startFragment(new SyncDriverProgressFragment());
		Log.i(MessagingService.PUSH_NOTIFICATION_TAG, "onCreate");
	}

	/**
	 * Requests activity recognition updates every 3000 ms and delivers them to
	 * ActivityRecognizedService.
	 */
	private void startActivityRecognitionService() {
		// Earlier updates are removed first, so only one request is live. Request code 0 with
		// FLAG_UPDATE_CURRENT reuses the same PendingIntent. It is mutable (stated from API 31,
		// where it must be), so Play services can add each ActivityRecognitionResult.
		if (mActivityRecognitionPendingIntent != null) {
			stopActivityRecognitionService();
		}
		Intent intent = new Intent(this, ActivityRecognizedService.class);
		mActivityRecognitionPendingIntent = PendingIntent.getService(
				this,
				0,
				intent,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
						: PendingIntent.FLAG_UPDATE_CURRENT);
		ActivityRecognition.getClient(getContext()).requestActivityUpdates(3000, mActivityRecognitionPendingIntent);
	}

	/**
	 * Removes updates only when a PendingIntent was created; the field is kept, so a later start
	 * removes the same intent again before registering.
	 */
	private void stopActivityRecognitionService() {
		if (mActivityRecognitionPendingIntent != null)
			ActivityRecognition.getClient(getContext()).removeActivityUpdates(mActivityRecognitionPendingIntent);
	}

	/**
	 * Not exported, so only broadcasts from within the app reach the failure receiver.
	 */
	private void registerHMACReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.app.gorillafleetintelligence.services.eld.RESULT_FAILURE");
		ContextCompat.registerReceiver(this, mHMACReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onPause() {

		Log.i(MessagingService.PUSH_NOTIFICATION_TAG, "onPause DriverActivity");
		Log.d("APP_STATUS", "           +----------------------+");
		Log.d("APP_STATUS", "<<---------| onPause / Background |------------------------------------------------------");
		Log.d("APP_STATUS", "           +----------------------+");

		ConnectionLog.d("CONNECTION", "onPause called. App pushed to background");
		FirebaseUtils.logEvent(DriverActivity.class.getSimpleName(), "App pushed to background", "app_pushed_to_background");
		super.onPause();
		// Set after super.onPause so the rest of the class treats the activity as in the
		// background from here on.
		isPaused = true;
	}

	/**
	 * Before a network logout, incomplete logs are uploaded in logout mode; logout continues in
	 * onPreProcessCompleted only if the upload finishes.
	 */
	@Override
	public void doBeforeNetworkLogout(boolean wipeSession) {
		RulesHolder.getInstance().setCycleChanged(false);
		uploadIncompleteLogs(true, wipeSession);
	}

	@Override
	public void doAfterNetworkLogout() {

	}

	/**
	 * Undoes what onStart registered for location and errors, and lifts the UI lock, since
	 * mHandler is still available here.
	 */
	@Override
	protected void onStop() {
		EventBus.getDefault().unregister(this);
		Log.i(MessagingService.PUSH_NOTIFICATION_TAG, "onstop DriverActivity");
		super.onStop();
		NetworkProvider.getProvider().unregisterOnErrorListener(this);
		getApplicationContext().unregisterReceiver(mLocationListener);
		cancelBlockUI();
	}

	/**
	 * Restarts the current screen so it inflates for the new configuration; the vehicle inspection
	 * screen is rebuilt with its inspection id and replaces itself on the back stack.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getCurrentFragment() instanceof BaseDrivingFragment) {
			startFragment(DrivingFragment.getDashboard());
		} else if (getCurrentFragment() instanceof DocsFragment) {
			startFragmentWithStacking(new DocsFragment());
		} else if (getCurrentFragment() instanceof InspectionsDOTFragment) {
			onLeftMenuSelected(R.id.menu_inspections_dot);
		} else if (getCurrentFragment() instanceof InspectionsVehicleFragment) {
			Long inspectionId = ((InspectionsVehicleFragment) getCurrentFragment()).getInspectionId();
			removeFragmentFromBackStack(getCurrentFragment());
			startFragmentWithStacking(InspectionsVehicleFragment.create(inspectionId));
		}
	}

	/**
	 * Menu routing. Paid features check the subscription list for the feature's SubscriptionStatus
	 * ordinal and show the upgrade dialog otherwise; vehicle-only features first refuse drivers
	 * without a vehicle.
	 */
	@Override
	public void onLeftMenuSelected(int viewId) {

		switch (viewId) {
			case R.id.menu_accident:
				if (RulesHolder.getInstance().getVehicleState() == VehicleState.NON_VEHICLE) {
					DialogHelper.showAlert(this, getString(R.string.info), getString(R.string.non_vehicle_accident_selection_warning));
					return;
				}
				if (RulesHolder.getInstance().getSubscriptions().contains(SubscriptionStatus.ACCIDENTS.ordinal())) {
					FirebaseUtils.logEvent(DriverActivity.class.getSimpleName(), "Opened Accidents Screen", "opened_accidents");
					startFragment(new AccidentFragment());
				} else {
					UpgradeRequiredDialog dialog = new UpgradeRequiredDialog();
					dialog.show(getSupportFragmentManager(), DriverActivity.class.getSimpleName());
				}
				break;

			case R.id.menu_change_vehicle:
				if (RulesHolder.getInstance().getVehicleState() == VehicleState.NON_VEHICLE) {
					startFragment(ConfirmCarFragment.newInstance(ConfirmCarFragment.ChangeObjectType.VEHICLE, true));
					return;
				}
				startFragment(new ChangeVehicleFragment());
				break;

			case R.id.menu_change_trailer:
				if (RulesHolder.getInstance().getVehicleState() == VehicleState.NON_VEHICLE) {
					startFragment(ConfirmCarFragment.newInstance(ConfirmCarFragment.ChangeObjectType.VEHICLE, true));
					return;
				}
				// With no trailers in use, the confirm screen for picking a trailer opens;
				// otherwise the change screen lists the current ones.
				if (RulesHolder.getInstance().getCurrentUser().getVehicle().getTrailersInUse().size() == 0) {
					startFragment(ConfirmCarFragment.newInstance(ConfirmCarFragment.ChangeObjectType.TRAILER, true));
				} else {
					startFragment(ChangeVehicleFragment.newInstance(ConfirmCarFragment.ChangeObjectType.TRAILER));
				}
				break;

			case R.id.menu_company_info:
				startFragment(new CompanyInfoFragment());
				break;

			case R.id.menu_daily_logs:
				// The menu item is disabled before the fragment starts, so its click listener is
				// not called again until something re-enables it.
				findViewById(R.id.menu_daily_logs).setEnabled(false);
				startFragment(DailyLogsFragment.getDailyLogsFragment());
				break;

			case R.id.menu_documents:
				if (RulesHolder.getInstance().getSubscriptions().contains(SubscriptionStatus.DAILY_DOCUMENTS.ordinal())) {
					startFragment(new DocumentsCategoryFragment());
				} else {
					UpgradeRequiredDialog dialog = new UpgradeRequiredDialog();
					dialog.show(getSupportFragmentManager(), DriverActivity.class.getSimpleName());
				}
				break;

			case R.id.menu_unidentified_logs:
				startFragment(new UnIdentifiedLogsFragment());
				break;

			case R.id.menu_driving:
				findViewById(R.id.menu_driving).setEnabled(true);
				startFragment(DrivingFragment.getDashboard());
				Log.d("SPEED_TEST", "Clicked DASHBOARD from menu");
				break;

			case R.id.menu_eld_info:
				startFragment(new EldInfoFragment());
				break;

			case R.id.menu_feedback:
				sendFeedback();
				break;

			case R.id.menu_fleet_ops:
				if (mPreferencesHelper.getIsFleetOpsEnabled()) {
					openFleetsOpInBrowser();
				} else {
					UpgradeRequiredDialog dialog = new UpgradeRequiredDialog();
					dialog.show(getSupportFragmentManager(), DriverActivity.class.getSimpleName());
				}
				break;

			case R.id.menu_fuel:
				if (RulesHolder.getInstance().getVehicleState() == VehicleState.NON_VEHICLE) {
					DialogHelper.showAlert(this, getString(R.string.info), getString(R.string.non_vehicle_fuel_selection_warning));
					return;
				}
				if (RulesHolder.getInstance().getSubscriptions().contains(SubscriptionStatus.FUEL_TRACKER.ordinal())) {
					startFragment(new FuelFragment());
				} else {
					UpgradeRequiredDialog dialog = new UpgradeRequiredDialog();
					dialog.show(getSupportFragmentManager(), DriverActivity.class.getSimpleName());
				}
				break;

			case R.id.menu_inspections_dot:
				if (RulesHolder.getInstance().getVehicleState() == VehicleState.NON_VEHICLE) {
					DialogHelper.showAlert(this, getString(R.string.info), getString(R.string.non_vehicle_dot_selection_warning));
					return;
				}
				if (RulesHolder.getInstance().getSubscriptions().contains(SubscriptionStatus.DOT_INSPECTIONS.ordinal())) {
					startFragment(new InspectionsDOTFragment());
				} else {
					UpgradeRequiredDialog dialog = new UpgradeRequiredDialog();
					dialog.show(getSupportFragmentManager(), DriverActivity.class.getSimpleName());
				}
				break;

			case R.id.menu_inspections_dvir:
				if (RulesHolder.getInstance().getVehicleState() == VehicleState.NON_VEHICLE) {
					DialogHelper.showAlert(this, getString(R.string.info), getString(R.string.non_vehicle_dvir_selection_warning));
					return;
				}
				if (RulesHolder.getInstance().getSubscriptions().contains(SubscriptionStatus.DVIR_INSPECTIONS.ordinal())) {
					findViewById(R.id.menu_inspections_dvir).setEnabled(false);
					startFragment(new InspectionsDVIRFragment());
				} else {
					UpgradeRequiredDialog dialog = new UpgradeRequiredDialog();
					dialog.show(getSupportFragmentManager(), DriverActivity.class.getSimpleName());
				}
				break;

			case R.id.menu_log_out:
				// Logout needs READ_PHONE_STATE; when it is missing the permission is requested,
				// and a grant re-enters onLogoutButtonClick.
				if (TedPermission.isGranted(this, Manifest.permission.READ_PHONE_STATE)) {
					onLogoutButtonClick();
				} else {
					checkPhonePermission();
				}
				break;
			case R.id.menu_mechanic:
				if (RulesHolder.getInstance().getSubscriptions().contains(SubscriptionStatus.MECHANIC.ordinal())) {
					processRoleSwitch(Role.Mechanic);
				} else {
					UpgradeRequiredDialog dialog = new UpgradeRequiredDialog();
					dialog.show(getSupportFragmentManager(), DriverActivity.class.getSimpleName());
				}
				break;
			case R.id.menu_policy:
				if (RulesHolder.getInstance().getSubscriptions().contains(SubscriptionStatus.POLICIES_AND_PROCEDURES.ordinal())) {
					startFragment(new PoliciesListFragment());
				} else {
					UpgradeRequiredDialog dialog = new UpgradeRequiredDialog();
					dialog.show(getSupportFragmentManager(), DriverActivity.class.getSimpleName());
				}
				break;

			case R.id.menu_rate:
				rateApp();
				break;

			case R.id.menu_settings:
				startFragment(new SettingsFragment());
				break;

			case R.id.menu_share:
				shareApp();
				break;

			case R.id.menu_signature:
				startFragment(new SignatureFragment());
				break;

			case R.id.menu_vehicle_info:
				startFragment(new VehicleInfoFragment());
				break;
		}
	}

	/**
	 * Logout is refused while Driving; otherwise the violation check decides whether to log out or
	 * warn.
	 */
	private void onLogoutButtonClick() {
		if (checkIsDrivingOrSleeping()) {
			return;
		}
		checkViolationAndLogout();
	}

	/**
	 * Puts the dashboard in front unless it already is. From the background, the activity is
	 * brought forward first and the fragment change waits 500 ms.
	 */
	private void showDashboardFragment() {
		if (getCurrentFragment() instanceof DrivingFragment) {
			return;
		}
		int delay = 0;
		if (isPaused) {
			upActivity();
			delay = 500;
		}
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Checked again when the runnable runs, because another call or the local radius
				// screen may have taken over during the delay.
				ContentFragment currentFragment = getCurrentFragment();
				if (currentFragment != null && (currentFragment instanceof DrivingFragment || currentFragment instanceof LocalRadiusDriving)) {
					return;
				}
				startFragment(DrivingFragment.getDashboard());
			}
		}, delay);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The handler is created here, so showDashboardFragment below can post to it.
		mHandler = new Handler();
		// The lock starts from the last stored ELD speed so the UI is locked right away if the
		// vehicle was already moving.
		mBlockUI = shouldBlockUi(EldService.getLastData(getApplicationContext()).getSpeed());
		if (mBlockUI) {
			showDashboardFragment();
		}

		mShowAction = getShowAction();
		mPreferencesHelper = new PreferencesHelper(getApplicationContext());
		// With no banner shown yet, hiding does nothing, so an early cancelBlockUI is harmless.
		mHideAction = kEmptyAction;
		if (!PositionHelper.isGPSEnabled(getApplicationContext())) {
			showGPSAlert();
		} else {
			createLocationRequest();
		}
		getApplicationContext().registerReceiver(mLocationListener, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
		NetworkProvider.getProvider().registerOnErrorListener(this);
		PreferencesHelper preferencesHelper = new PreferencesHelper(getApplicationContext());
		if (preferencesHelper.getUseEld() || preferencesHelper.getIsAOBRD()) {
			if (RulesHolder.getInstance().getCurrentUser() != null) {
				DriverActivityHelper.checkEldAuthValueInCurrentDailyLog(getApplicationContext());
				onEldStatus(EldService.getLastStatus(getApplicationContext()));
			}
		}
		// If no user id is set, it is restored from the last user who logged in successfully, when
		// there is one.
		if (RulesHolder.getInstance().getCurrentUserId() == null) {
			com.syrabex.gorillatrack.model.network.User userOrNull = NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull();
			if (userOrNull != null) {
				RulesHolder.getInstance().setCurrentUserId(userOrNull.getId());
			}
		}
		registerBatteryStateChangeReceiver();
		// Both receivers are registered with this activity and removed in onDestroy.
		ContextCompat.registerReceiver(this, mTamperedDialogReciever, new IntentFilter("com.app.gorillafleetintelligence.services.eld.ACTION_ELD_TAMPERED_DIALOG"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, mOnCheckLoadReminderPopUp, new IntentFilter("com.app.gorillafleetintelligence.services.eld.ACTION_CHECK_LOAD_REMINDER_POPUP"), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Includes ACTION_FORCE_SEND_DATA so completed send batches loop back into sendDataInBack; the
	 * online state is sampled first so the first broadcast only syncs on a real change.
	 */
	private void registerNetworkChangeReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(ACTION_FORCE_SEND_DATA);
		mCurrentNetworkStatus = NetworkUtils.isOnline(this);
		ContextCompat.registerReceiver(getApplicationContext(), mNetworkState, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Any existing GPS alert is closed first, so only one is tracked in mDialog. The alert cannot
	 * be cancelled: one button opens GPS settings and the other closes the activity.
	 */
	private void showGPSAlert() {
		closeGPSAlert();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.activity_driving_confirm_gps_dialog_message)
				.setTitle(R.string.activity_driving_confirm_gps_dialog_title).setPositiveButton(R.string.activity_driving_confirm_gps_dialog_ok_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				PositionHelper.showGPSSettings(DriverActivity.this);
			}
		}).setNegativeButton(R.string.activity_driving_confirm_gps_dialog_exit_btn, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				// The alert button dismisses the dialog itself; closeGPSAlert then dismisses
				// mDialog and clears the reference.
				if (!dialog.equals(mDialog)) {
					dialog.dismiss();
				}
				closeGPSAlert();
				finish();
			}
		});

		builder.setCancelable(false);
		mDialog = builder.create();
		mDialog.show();
	}

	private void closeGPSAlert() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	/**
	 * The current fragment decides whether the activity may exit immediately; with no fragment the
	 * answer is false.
	 */
	@Override
	protected boolean canExitImmediate() {
		ContentFragment current = getCurrentFragment();

		return current != null && current.canExitImmediate();

	}

	/**
	 * On the dashboard, the sync screen or the vehicle confirm screen nothing happens; any other
	 * screen returns to the dashboard.
	 */
	@Override
	protected void confirmExit(Runnable action) {
		ContentFragment current = getCurrentFragment();
		if (current != null
				&& (current instanceof DrivingFragment || current instanceof SyncProgressFragment))
			return;
		if (current instanceof ConfirmCarFragment && !((ConfirmCarFragment)current).isTrailerFragment())
			return;
		startFragment(DrivingFragment.getDashboard());
	}

	@Override
	protected void onResume() {
		Log.d("APP_STATUS", "           +-----------------------+");
		Log.d("APP_STATUS", "<<---------| onResume / Foreground |------------------------------------------------------");
		Log.d("APP_STATUS", "           +-----------------------+");

		ConnectionLog.d("CONNECTION", "onResume called. App brought to foreground");
		super.onResume();
		FirebaseUtils.logEvent(DriverActivity.class.getSimpleName(), "App pushed to foreground", "app_pushed_to_foreground");
		isPaused = false;
        setEldInfoVisibility();
		Log.i(MessagingService.PUSH_NOTIFICATION_TAG, "Driver activity onResume");
		// Refreshes the dashboard's state 2 s after resuming, when the fragment is in place.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateState();
			}
		}, 2000);
		setUpdateVersionListener(true);
		// Runs on every resume from API 31 on, so the alert comes back until exact alarms are
		// allowed.
		checkPermissionToScheduleExactAlarms();
	}

    public void setEldInfoVisibility() {
        PreferencesHelper helper = new PreferencesHelper(this);
		findViewById(R.id.menu_eld_info).setVisibility(helper.getUseEld() || helper.getIsAOBRD() ? View.VISIBLE : View.GONE);
    }

    /**
     * Full teardown on exit: services unbound, tracking and alerts stopped, all work cancelled,
     * ELD disabled and its device address cleared, daily markers reset and the active protocol set
     * to NONE.
     */
    @Override
	protected void onExit() {
		super.onExit();
		if (mServiceBound) {
			try {
				unbindService(mServiceConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mServiceBound = false;
		}
		PositionTrackerHelper.endTracking(getApplicationContext());
		IBeaconMonitoringService.endTracking(getApplicationContext());
		AlertsService.stopAlertTracking(getApplicationContext());
		WorkManager.getInstance(getApplicationContext()).cancelAllWork();
		EldStatus status = EldService.getLastStatus(getApplicationContext());
		Log.v("LOGOUT", "LastStatus = " + status);
		EldService.setEldEnabled(getApplicationContext(), false);
		ConnectionInfo.getConnectionInfo().setmIsBluetoothConnected(false);
		EldService.setDeviceAddress(this, null);
		EldWatchDog.stop(getApplication());
		RulesHolder.getInstance().setLastDay(null);
		RulesHolder.getInstance().setLastDayEldConnected("");
		// Reset everything in Active Protocol
		PreferencesHelper helper = new PreferencesHelper(this);
		helper.setActiveProtocol(InterfaceProtocol.NONE);
	}

	/**
	 * When online, checks pending accidents, fuel requests and documents of the current user in
	 * that order and starts only the first kind found; settings and incomplete logs are uploaded
	 * on every online pass.
	 */
	private void sendDataInBack(Context context) {
		if (NetworkUtils.isOnline(context)) {
			try {
				List<Accident> accidents = DatabaseProvider.getInstance().getAccidentDao().queryBuilder().where().eq("resend", true).and()
						.eq("idDriver", RulesHolder.getInstance().getCurrentUserId()).query();
				// With both accidents and fuel pending, this pass sends accidents and skips the
				// others; mOnSendDone's forced broadcast later queries again and continues.
				if (!mIsSending && accidents != null && accidents.size() > 0) {
					mIsSending = true;
					SendAccidentsTask.create(accidents, getApplicationContext()).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(mOnSendDone);
				}
				List<FuelInfo> fuelInfos = DatabaseProvider.getInstance().getFuelInfoDao().queryBuilder().where().eq("resend", true).and()
						.eq("idDriver", RulesHolder.getInstance().getCurrentUserId()).query();
				if (!mIsSending && fuelInfos != null && fuelInfos.size() > 0) {
					mIsSending = true;
					SendFuelRequestsTask.create(fuelInfos, getApplicationContext()).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(mOnSendDone);
				}
				List<EldDocument> eldDocuments = DatabaseProvider.getInstance().getEldDocumentDao().queryBuilder().where().eq("send", false).and()
						.eq("idOwner", RulesHolder.getInstance().getCurrentUserId()).query();
				if (!mIsSending && eldDocuments != null && eldDocuments.size() > 0) {
					mIsSending = true;
					SendDocumentsTask.create(eldDocuments, getApplicationContext()).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(mOnSendDone);
				}
				SyncHelper.uploadSettings(this);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			uploadIncompleteLogs(false, false);
		} else {
			// When offline, the failure is reported. The busy flag stays: a batch in flight clears
			// it through mOnSendDone when it ends.
			SyncHelper.reportLogsDeliveryFailed(this);
		}
	}


	/**
	 * In logout mode a progress dialog is shown, yard moves are reset and coordinates sent before
	 * the upload; only then do errors show a dialog and completion continue the logout. Other
	 * calls stay silent.
	 */
	private void uploadIncompleteLogs(final boolean isFromLogout, final boolean wipeSession) {
		if(isFromLogout) {
			showProgress(getString(R.string.syncing_logs));
			SyncHelper.resetToOnDutyIfYardMoves(getContext());
			CoordinatesHelper.getInstance().sendCoordinates(false);
		}
		// The upload runs on a new thread and its result is handled on the main thread, where
		// dialogs can be shown.
		UploadIncompleteLogTask.createTask(this).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
			@Override
			public void onSubscribe(Disposable d) {
			}

			@Override
			public void onNext(Object o) {
			}

			// A failed upload during logout stops the logout here; the driver stays logged in and
			// sees the sync error.
			@Override
			public void onError(Throwable e) {
				if (isFromLogout) {
					e.printStackTrace();
					hideProgress();
					showErrorDialog();
				}
			}

			@Override
			public void onComplete() {
				if (isFromLogout)  {
					hideProgress();
					onPreProcessCompleted(wipeSession);
				}
			}
		});
	}

	private void showErrorDialog() {
		DialogHelper.showAlert(this, getString(R.string.error), getString(R.string.log_sync_failed_logout));
	}

	@Override
	public void logout(boolean wipeSession) {
		logoutRole(wipeSession);
	}

	/**
	 * Only the Driving state blocks logout, despite the name.
	 */
	private boolean checkIsDrivingOrSleeping() {
		// logging out is not allowed while driving
		if (RulesHolder.getInstance().getCurrentState() == DriverState.Driving) {
			DialogHelper.showAlert(DriverActivity.this, getString(R.string.info),
					getString(R.string.info_msg_on_logout_while_driving));
			return true;
		}
		return false;
	}

	@Override
	public void logoutForcefullyWithMessage(String message) {
		showErrorAndLogout(message);
	}

	@Override
	public void logout(BaseEldDialog dialog) {
		dialog.dismiss();
		logout(true);
	}

	/**
	 * Rescan devices
	 *
	 * @param dialog
	 *            {@link BaseEldDialog}
	 */
	@Override
	public void scanNewDevices(BaseEldDialog dialog) {
		// If Bluetooth is off, the scan waits for the enable request; onActivityResult scans after
		// RESULT_OK.
		dialog.dismiss();
		if (!BluetoothHelper.isBluetoothEnabled(DriverActivity.this)) {
			requestBluetooth(REQUEST_ENABLE_BT_SCAN);
			return;
		}
		showProgress(R.string.eld_progress_scanning);
		BHelper.scanForEldDevices(this, new BHelper.ScanResult() {
			@Override
			public void onScanned(Map<String, BHelper.BTDevice> existDevices, Set<BluetoothDevice> foundDevices) {
				// Devices found only by the scan are added under their address with RSSI 0, so
				// known devices keep their entries and values.
				for (final BluetoothDevice it : foundDevices) {
					if (!existDevices.containsKey(it.getAddress())) {
						existDevices.put(it.getAddress(), new BHelper.BTDevice(it, 0, it.getName()));
					}
				}
				scanDone(existDevices);
			}
		});
	}

	/**
	 * No adapter means no Bluetooth at all, so an error is shown instead of the enable request.
	 */
	private void requestBluetooth(int requestType) {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			DialogHelper.showAlert(this, getString(R.string.eld_error), getString(R.string.eld_no_adapter));
			return;
		}
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableBtIntent, requestType);
	}

	/**
	 * Retry the current connection again.
	 *
	 * @param dialog
	 *            {@link BaseEldDialog}
	 */
	@Override
	public void retryCurrentEldConnection(BaseEldDialog dialog) {
		// Turning the ELD off and on again reconnects to the saved device; with Bluetooth off,
		// onActivityResult restarts the ELD once it is enabled.
		dialog.dismiss();
		showProgress(R.string.eld_progress_scanning);
		boolean isBluetoothEnabled = BluetoothHelper.isBluetoothEnabled(DriverActivity.this);
		if (isBluetoothEnabled) {
			EldService.setEldEnabled(this, false);
			EldService.setEldEnabled(this, true);
		} else {
			requestBluetooth(REQUEST_ENABLE_BT_CONNECT);
		}
		updateState();
		hideProgress();
	}

	@Override
	public void onIgnoreEldDialog(BaseEldDialog dialog) {
		dialog.dismiss();
		// Ignoring the dialog disables the ELD and forgets its device.
		EldService.setEldEnabled(getApplicationContext(), false);
		EldService.setDeviceAddress(this, null);
	}

	/**
	 * Canceled.
	 *
	 * @param dialog
	 *            {@link BaseEldDialog}
	 */
	@Override
	public void canceled(BaseEldDialog dialog) {
		updateState();
	}

	/**
	 * Pushes the current RulesHolder state to the dashboard, if it is showing.
	 */
	private void updateState() {
		ContentFragment contentFragment = getCurrentFragment();
		if (contentFragment instanceof DrivingFragment) {
			((DrivingFragment) contentFragment).updateState(RulesHolder.getInstance().getCurrentState());
		}
	}

	/**
	 * Pushes the given state to the dashboard, if it is showing; other screens are not updated.
	 */
	public void updateState(DriverState state) {
		ContentFragment contentFragment = getCurrentFragment();
		if (contentFragment instanceof DrivingFragment) {
			((DrivingFragment) contentFragment).updateState(state);
		}
	}

	/**
	 * Dismissed.
	 *
	 * @param dialog
	 *            {@link BaseEldDialog}
	 */
	@Override
	public void dismissed(BaseEldDialog dialog) {
		updateState();
	}

	/**
	 * No devices brings up the no-device alert. A single device is chosen without asking, and
	 * several are listed for the driver to pick.
	 */
	private void scanDone(Map<String, BHelper.BTDevice> devices) {
		hideProgress();
		if (devices == null || devices.size() <= 0) {
			showNoDeviceFound();
			return;
		}
		if (devices.size() == 1) {
			DriverActivityHelper.setDevice(devices.get(devices.keySet().iterator().next()).getDevice(), getContext());
			return;
		}
		// LinkedHashMap keeps the scan order in the selection list.
		Map<BluetoothDevice, String> list = new LinkedHashMap<BluetoothDevice, String>(devices.size());
		for (Map.Entry<String, BHelper.BTDevice> i : devices.entrySet()) {
			BluetoothDevice key = i.getValue().getDevice();
			// Labels are "name-address Range: Xm"; a device without a name shows only the address
			// and range.
			list.put(key, (key.getName() == null ? "" : (key.getName() + "-")) + key.getAddress() + " Range: " + GorillaUtil.getRange(i.getValue().getRssi()) + "m");
		}
		DriverActivityHelper.showSelectBleItem(list, getContext());
	}

	private void setDevice(BluetoothDevice device) {
		// Picking the device already connected shows an info alert instead of resetting the
		// connection.
		if (ConnectionInfo.getConnectionInfo().getIsAlreadyConnected() && device.getAddress().equals(EldService.getDeviceAddress(this))) {
			DialogHelper.showAlert(this, getString(R.string.info), getString(R.string.already_connected_info));
		} else {
			EldService.setDeviceAddress(this, device.getAddress());
		}
	}

	void showSelectBleItem(Map<BluetoothDevice, String> list) {
		DialogHelper.OnSelect<BluetoothDevice> onSelect = new DialogHelper.OnSelect<BluetoothDevice>() {
			@Override
			public void onSelect(BluetoothDevice value) {
				setDevice(value);
			}
		};
		DialogHelper.showSelect(this, getString(R.string.eld_dailog_select_device_title), list, null, onSelect);
	}

	void showNoDeviceFound() {
		DialogHelper.showAlert(this, getString(R.string.eld_dialog_no_devices_title), getString(R.string.eld_dialog_no_devices_message), getShowTemperedDialogAction(this));
	}

	/**
	 * Builds an action that replaces any tampered dialog with a new one reporting to the given
	 * delegate. Unlike showTamperedDialog, it leaves the ignore button setting alone and does not
	 * catch a failing show.
	 */
	public Runnable getShowTemperedDialogAction(final BaseEldDialog.BaseEldDialogDelegate delegateDialog) {
		return new Runnable() {
			@Override
			public void run() {
				if (mDialogTampered != null) {
					mDialogTampered.dismiss();
				}
				mDialogTampered = new TamperedDialog();
				mDialogTampered.setDelegate(delegateDialog);
				mDialogTampered.setLayoutId(R.layout.dialog_tampered);
				mDialogTampered.show(getSupportFragmentManager(), TamperedDialog.class.getName());

			}
		};
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The drawer lock is updated on every touch so it follows mBlockUI without a separate
		// hook.
		lockMenu(mBlockUI);

		if (mBlockUI) {
			if (isDrawerOpen()) {
				toggleMenu();
			}
			// While the UI is locked, a touch reaches the views only if the map is not expanded
			// and a single pointer is down. Under those conditions, a down on one of the three tab
			// buttons passes, and so do non-down events outside them. A down outside the buttons,
			// a move (ACTION_MOVE) over them, and any multi-touch are consumed and show
			// the banner instead.
			if (!DrivingFragment.isMapExpanded && (isTouchInsideTabLyt(ev) || ev.getAction() != MotionEvent.ACTION_DOWN)
					&& (!isTouchInsideTabLyt(ev) || MotionEvent.ACTION_MOVE != ev.getAction()) && (ev.getPointerCount() <= 1)) {
				return super.dispatchTouchEvent(ev);
			}
			mShowAction.run();
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	/**
	 * True when the touch lies inside any of the three tab buttons that exist in the current
	 * layout.
	 */
	private boolean isTouchInsideTabLyt(MotionEvent motion) {
		View btnBreak = findViewById(R.id.btn_tab_break);
		View btnCycle = findViewById(R.id.btn_tab_cycle);
		View btnOnDuty = findViewById(R.id.btn_tab_onduty);
		return (btnBreak != null && isTouchInsideView(motion, btnBreak)) || (btnCycle != null && isTouchInsideView(motion, btnCycle))
				|| (btnOnDuty != null && isTouchInsideView(motion, btnOnDuty));
	}

	/**
	 * Builds the view's bounds from its location on screen and tests the touch's x and y against
	 * them.
	 */
	private boolean isTouchInsideView(MotionEvent motion, View view) {
		if (view == null)
			return false;
		int[] loc = new int[2];
		view.getLocationOnScreen(loc);
		mTabLytRect.left = loc[0];
		mTabLytRect.top = loc[1];
		mTabLytRect.right = loc[0] + view.getWidth();
		mTabLytRect.bottom = loc[1] + view.getHeight();
		int x = (int) motion.getX();
		int y = (int) motion.getY();
		return mTabLytRect.contains(x, y);
	}

	/**
	 * Slides the banner up and, when the animation ends, hides the layout and re-arms the show
	 * action. Both actions are emptied meanwhile, so taps during the slide do nothing.
	 */
	Runnable getHideAction() {
		return new Runnable() {
			@Override
			public void run() {
				Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.dialog_slide_up);
				slideUp.setAnimationListener(onAnimationFinished(new Runnable() {
					@Override
					public void run() {
						mMsg.setVisibility(View.GONE);
						mShowAction = getShowAction();
					}
				}));
				mMovingMsg.startAnimation(slideUp);
				mShowAction = kEmptyAction;
				mHideAction = kEmptyAction;
			}
		};
	}

	/**
	 * Shows the banner and slides it down; when the slide ends the hide action is armed and
	 * scheduled 5000 ms later. Each show thus lasts about five seconds, and taps during it do not
	 * restart it.
	 */
	Runnable getShowAction() {
		return new Runnable() {
			@Override
			public void run() {
				mMsg.setVisibility(View.VISIBLE);
				mShowAction = kEmptyAction;
				mHideAction = kEmptyAction;
				Animation slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.dialog_slide_down);
				slideDown.setAnimationListener(onAnimationFinished(new Runnable() {
					@Override
					public void run() {
						mHideAction = getHideAction();
						mHandler.postDelayed(mHideAction, 5000);
					}
				}));
				mMovingMsg.startAnimation(slideDown);
			}
		};
	}

	/**
	 * Removes any scheduled hide and runs the current one now. During the slide-down the hide
	 * action is empty, so the banner still hides 5 s after the slide ends.
	 */
	private void cancelBlockUI() {
		mBlockUI = false;
		mHandler.removeCallbacks(mHideAction);
		mHideAction.run();
	}

	/**
	 * Adapts a runnable to an animation listener that runs it only when the animation ends.
	 */
	Animation.AnimationListener onAnimationFinished(final Runnable onFinished) {
		return new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				onFinished.run();
			}
		};
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK continues; a refused Bluetooth request leaves the scan or reconnect
		// undone.
		if ((requestCode == REQUEST_ENABLE_BT_SCAN) && (resultCode == Activity.RESULT_OK)) {
			showProgress(R.string.eld_progress_scanning);
			BHelper.scanForEldDevices(this, new BHelper.ScanResult() {
				@Override
				public void onScanned(Map<String, BHelper.BTDevice> existDevices, Set<BluetoothDevice> foundDevices) {
					for (final BluetoothDevice it : foundDevices) {
						if (!existDevices.containsKey(it.getAddress())) {
							existDevices.put(it.getAddress(), new BHelper.BTDevice(it, 0, it.getName()));
						}
					}
					scanDone(existDevices);
				}
			});
		} else if ((requestCode == REQUEST_ENABLE_BT_CONNECT) && (resultCode == Activity.RESULT_OK)){
			// After Bluetooth is enabled for a connection retry, the ELD service is restarted and
			// the dashboard refreshed.
			EldService.restartEld(this);
			updateState();
		}

	}

	@Override
	public void bondDevice(BluetoothAdapter adapter) {
		ConnectionLog.d("CONNECTION", "onBond Request");
		// Bonds with the saved ELD address; createBond exists only from API 19.
		BluetoothDevice device = adapter.getRemoteDevice(EldService.getDeviceAddress(this));
		if (device != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			device.createBond();
		}
	}

	/**
	 * Releases what onCreate and onStart registered: bond listener, ELD and network receivers,
	 * battery, tampered and load-reminder receivers, EventBus, activity recognition; then disables
	 * the ELD.
	 */
	@Override
	protected void onDestroy() {
		AlertsService.stopAlertTracking(getApplicationContext());
		WorkManager.getInstance(getApplicationContext()).cancelAllWork();
		if (mServiceBound) {
			try {
				unbindService(mServiceConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mServiceBound = false;
		}
		PositionTrackerHelper.endTracking(getApplicationContext());
		BondStateManager.getmInstance().unRegister();
		unregisterReceiver(mOnUnIdentifiedSyncStarted);
		getApplicationContext().unregisterReceiver(mNetworkState);
		unregisterReceiver(mHMACReceiver);
		ConnectionLog.d("CONNECTION", "un registering bond Receiver");
		EldService.unregisterReceiver(getApplicationContext(), mOnNewEldData);
		EldService.unregisterReceiver(getApplicationContext(), mOnNewEldEvent);
		EldService.unregisterReceiver(getApplicationContext(), mOnNewEldStatus);
		EldService.unregisterReceiver(getApplicationContext(), mOnSimmaVersion);
		EldService.unregisterReceiver(getApplicationContext(), mOnOdometerRequest);
		EldService.unregisterReceiver(getApplicationContext(), mOnOdometerSuggestion);
		if (mPreferencesHelper.getUseEld() || mPreferencesHelper.getIsAOBRD()) {
			try {
				unregisterReceiver(mOnBluetoothStateChangeReciever);
			} catch (IllegalArgumentException e) {
				Log.e("BROADCAST_RECEIVER", e.getLocalizedMessage());
			}
		}
		super.onDestroy();
		getApplicationContext().unregisterReceiver(mOnBatteryStateChangeReciever);
		unregisterReceiver(mTamperedDialogReciever);
		unregisterReceiver(mOnCheckLoadReminderPopUp);
		EventBus.getDefault().unregister(this);
		stopActivityRecognitionService();
		AdditionalDebugInfoHelper.unregisterAdditionalInfoChangeReceiver(this);
		PositionTrackerHelper.endTracking(getApplicationContext());
		AlertsService.stopAlertTracking(getApplicationContext());
		EldService.setEldEnabled(getApplicationContext(), false);
	}

	/**
	 * Version update prompts are suppressed during the initial sync and while Driving.
	 */
	@Override
	protected void setUpdateVersionListener(boolean enable) {
		if (!(getCurrentFragment() instanceof SyncDriverProgressFragment)
				&& RulesHolder.getInstance().getCurrentState() != DriverState.Driving) {
			super.setUpdateVersionListener(enable);
		}
	}

	/**
	 * A DAILY_LOG_NOT_SIGNED violation triggers a server-side check: true shows the unsigned-log
	 * dialog, false logs out, and an error shows an alert without logging out. With no known
	 * violations, logout starts at once.
	 */
	private void checkViolationAndLogout() {
		showProgress();
		if ((mAvailableViolation != null) && mAvailableViolation.contains(ViolationType.DAILY_LOG_NOT_SIGNED)) {
			ViolationCheckTask.createTask().subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {

				@Override
				public void onSubscribe(Disposable d) {
				}

				@Override
				public void onNext(Boolean aBoolean) {
					hideProgress();
					if (aBoolean) {
						showCertificateFailureDialog();
					} else {
						logout(true);
					}
				}

				@Override
				public void onComplete() {
				}

				@Override
				public void onError(Throwable e) {
					hideProgress();
					DialogHelper.showAlert(DriverActivity.this, getString(R.string.error), getString(R.string.log_check_failed_logout));
				}
			});
		} else {
			hideProgress();
			logout(true);
		}
	}

	/**
	 * Non-cancellable warning: OK opens daily logs unless the firmware update screen or daily logs
	 * are already showing, and the other button logs out anyway.
	 */
	private void showCertificateFailureDialog() {
		new AlertDialog.Builder(this).setTitle(getString(R.string.warning)).setMessage(getString(R.string.toast_logbook_violation)).setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				// showing daily logs fragment in case its not a simma version fw
				// force update.
				if (!(getCurrentFragment() instanceof SimmaFirmwareForceUpdateFragment) && !((getCurrentFragment()) instanceof DailyLogsFragment))
					startFragment(DailyLogsFragment.getDailyLogsFragment());
			}
		}).setCancelable(false).setNegativeButton(getString(R.string.fragment_login_alert_session_logout), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				logout(true);
			}
		}).show();
	}

	public void showCertificateDialogIfNeeded(EnumSet<ViolationType> availableViolation) {
		// If a failure has already had its dialog shown or daily log sign not available then return.
		mAvailableViolation = availableViolation;
		// The violation set is always kept for the logout check, but the warning shows at most
		// once per activity instance.
		if ((mCirtificateFailureDialogShown) || (!availableViolation.contains(ViolationType.DAILY_LOG_NOT_SIGNED))) {
			return;
		}

		mCirtificateFailureDialogShown = true;

			DialogHelper.showAlert(this, getString(R.string.warning), getString(R.string.toast_logbook_violation), getString(R.string.btn_ok), getString(R.string.btn_cancel),
					new Runnable() {
						@Override
						public void run() {
							if (getCurrentFragment() instanceof SimmaFirmwareForceUpdateFragment)
								return;

							startFragment(DailyLogsFragment.getDailyLogsFragment());
						}
					});
	}

	/**
	 * Keeps the screen on while Driving, in yard moves, in personal use, or on duty and plugged
	 * in; otherwise clears the flag. For example, OnDuty and unplugged without yard moves clears
	 * it.
	 */
	public void setScreenOnFlag(boolean isPluggedIn) {
		DriverState state = RulesHolder.getInstance().getCurrentState();
		if ((isPluggedIn && state == DriverState.OnDuty) || (state == DriverState.Driving) || (state == DriverState.OnDuty && RulesHolder.getInstance().getYM())
				|| (state == DriverState.OffDuty && RulesHolder.getInstance().getPC())) {
			RulesHolder.getInstance().setIsPluggedIn(true);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			getWindow().setAttributes(lp);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Only plug and unplug actions are registered; the battery level is not watched.
	 */
	private void registerBatteryStateChangeReceiver() {
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction(Intent.ACTION_POWER_CONNECTED);
		ifilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		getApplicationContext().registerReceiver(mOnBatteryStateChangeReciever, ifilter);
	}

	/**
	 * Reacts to Bluetooth adapter changes for ELD users; each branch posts UPDATE_ELD_STATUS when
	 * a device address is saved so the status display refreshes.
	 */
	private void doAfterBluetoothStateChange(Intent intent) {
		String action = intent.getAction();
		if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			switch (state) {
				case BluetoothAdapter.STATE_OFF:
					if (EldService.getDeviceAddress(this) != null)
						EventBus.getDefault().post(new EventMessage("UPDATE_ELD_STATUS"));
					ConnectionLog.d("CONNECTION", " BLUETOOTH TURNED OFF");
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					String deviceAddress = EldService.getDeviceAddress(this);
					// Before the adapter goes off, the GATT connection is closed and NOT_STARTED
					// is stored and broadcast under ACTION_NEW_STATUS, so listeners see the ELD as
					// not started.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						if (EldApplication.getBluetoothGatt() != null && EldApplication.getBluetoothGatt().getDevice() != null) {
							EldApplication.getBluetoothGatt().disconnect();
							EldApplication.getBluetoothGatt().close();
						}
						EldService.setLastStatus(this, EldStatus.NOT_STARTED);
						Intent notStarted = new Intent(ACTION_NEW_STATUS);
						notStarted.putExtra(KEY_STATUS, EldStatus.NOT_STARTED.toString());
						sendBroadcast(notStarted);
					}
					if (deviceAddress != null) {
						postEldStatusEvent();
					}
					// The firmware update cannot go on without Bluetooth, so its screen is left
					// for the dashboard, and the version check and update mark are reset for the
					// next connection.
					if (getCurrentFragment() instanceof SimmaFirmwareForceUpdateFragment) {
						showDashboardFragment();
					}
					new PreferencesHelper(getContext()).setSimmaVersionCheckNeeded(true);
					EldService.setSimmaOTAStarted(false);
					ConnectionLog.d("CONNECTION", " BLUETOOTH TURNING OFF");
					break;
				case BluetoothAdapter.STATE_ON:
					if (EldService.getDeviceAddress(this) != null) {
						postEldStatusEvent();
						PreferencesHelper helper = new PreferencesHelper(getContext());
						// For the four listed protocols, the ELD is restarted once Bluetooth is
						// back on.
						if ((helper.getActiveProtocol() == InterfaceProtocol.CalAmpLMU3640
								|| helper.getActiveProtocol() == InterfaceProtocol.IOSIX
								|| helper.getActiveProtocol() == InterfaceProtocol.Geometris
								|| helper.getActiveProtocol() == InterfaceProtocol.PT30)
								&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							EldService.setEldEnabled(this, false);
							EldService.setEldEnabled(this, true);
						}
					}
					ConnectionLog.d("CONNECTION", " BLUETOOTH TURNED ON");
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					if (EldService.getDeviceAddress(this) != null) {
						postEldStatusEvent();
					}
					ConnectionLog.d("CONNECTION", " BLUETOOTH TURNING ON");
					break;
				default:
					break;
			}
		}
	}

	private void postEldStatusEvent() {
		EventBus.getDefault().post(new EventMessage("UPDATE_ELD_STATUS"));
	}

	/**
	 * Returns "ELD" only when the hardware version equals 0x3c, and "AOBRD" otherwise.
	 */
	private String getDeviceType() {
    	if (hardwareVersion == 0x3c) {
			return "ELD";
    	}
		return "AOBRD";
    }

	/**
	 * Shows a dialog which prompts the user to enter their odometer.
	 */
	protected void showOdometerInputDialog() {
		// Non-cancellable odometer prompt. The save button's listener is replaced in onShow, so
		// invalid input keeps the dialog open instead of the default dismiss on click.
		LayoutInflater li = LayoutInflater.from(this);
		final View promptsView = li.inflate(R.layout.dialog_odometer, null);
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(promptsView).setPositiveButton(R.string.save_button_title, null).setCancelable(false).create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialogInterface) {
				Button positiveButton = (((AlertDialog)dialogInterface)).getButton(AlertDialog.BUTTON_POSITIVE);
				final EditText editText = promptsView.findViewById(R.id.odometer_prompt_text);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Blank or non-digit input and values outside 1..9,999,999 show a toast.
						// "0" and "10000000" are rejected, while "9999999" is saved to preferences
						// and announced by broadcast.
						if ((editText.getText() == null) || ("".equals(editText.getText().toString())) || (editText.getText().toString().trim().length() == 0)) {
							Toast.makeText(DriverActivity.this, getString(R.string.fragment_inspection_dialog_error_no_odometer_message), Toast.LENGTH_SHORT).show();
						} else if (!editText.getText().toString().trim().matches(mRegexNumbersOnly)) {
							Toast.makeText(
									DriverActivity.this,
									getString(R.string.fragment_inspection_dialog_error_no_odometer_message),
									Toast.LENGTH_SHORT)
									.show();
						} else if (!isValidOdometerValue(editText.getText().toString())) {
							Toast.makeText(
									DriverActivity.this,
									getString(R.string.fragment_inspection_dialog_error_invalid_odometer_message),
									Toast.LENGTH_SHORT)
									.show();
						} else {
							new PreferencesHelper(DriverActivity.this).setLastOdometer(Double.valueOf(editText.getText().toString()));
							broadcastLastOdometerFound();
							dialogInterface.dismiss();
						}
					}
				});
			}
		});

		// In the background, the activity is brought forward and a sound alerts the driver before
		// the prompt shows.
		if (isPaused) {
			Intent notificationIntent = new Intent(this, DriverActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			PendingIntent intent = PendingIntent.getActivity(this, 1, notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
			try {
				intent.send();
				DrivingFragmentHelper.alertUserWithSound(this);
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}
		// regardless of the driver navigating to another screen after noticing the speed, we want the driver
		// to input odometer value before starting to drive.
		mHandler.postDelayed(new Runnable() {
			// Runs 2 s later: nothing happens once an odometer is stored, a moving vehicle first
			// gets the stop prompt, otherwise the dialog shows. Any failure retries every 2 s.
			@Override
			public void run() {
				if (new PreferencesHelper(DriverActivity.this).getLastOdometer() != 0) {
					return;
				}

				if (EldService.getLastData(DriverActivity.this).getSpeed() > 0) {
					try {
						stopForOdometer(dialog);
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.postDelayed(this, 2000);
					}
					return;
				}
				try {
					if (new PreferencesHelper(DriverActivity.this).getLastOdometer() == 0) {
						dialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.postDelayed(this, 2000);
				}
			}
		}, 2000);
	}

	/**
	 * Broadcast last odometer found
	 */
	private void broadcastLastOdometerFound() {
		Intent intent = new Intent("com.app.gorillafleetintelligence.services.eld.LAST_ODOMETER_FOUND");
		sendBroadcast(intent);
	}

	/**
	 * Checks to see if a value is within the valid range:
	 * 0 < value <= 9 999 999.
	 *
	 * @param value
	 * 		The value to be checked.
	 *
	 * @return true if value is within the valid range.
	 */
	private boolean isValidOdometerValue(final String value) {
		// Float.parseFloat also accepts surrounding spaces, and the float is cut to a long before
		// the range check.
		long odometerValue = (long) Float.parseFloat(value);
		return odometerValue > 0 && odometerValue <= ODOMETER_MAX;

	}

	public void upActivity() {
		// Throttled by canPopupNow. When allowed, the time is stamped and a CLEAR_TOP | SINGLE_TOP
		// intent brings the existing instance forward instead of creating a new one. Request code 1
		// keeps it apart from the notifications' PendingIntents (code 0), which stay valid.
		if (!GorillaApplication.canPopupNow()) {
			return;
		}

		GorillaApplication.setLastPoppedUpTimestamp(System.currentTimeMillis());
		Intent notificationIntent = new Intent(this, DriverActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent intent = PendingIntent.getActivity(this, 1, notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			intent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the switch-to-on-duty confirmation 1.5 s later; if showing fails, the error is only
	 * printed and the state stays as it is.
	 */
	public void postDelayedSwitchToOnDuty(final String location) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					SwitchToOnDutyDialog dialog = SwitchToOnDutyDialog.create(location);
					dialog.show(getSupportFragmentManager(), SwitchToOnDutyDialog.class.getName());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 1500);
	}

	/**
	 * Asks the driver to stop. On OK the speed is checked again: still moving repeats this prompt,
	 * and stopped opens the odometer dialog.
	 */
	private void stopForOdometer(final AlertDialog dialog) {

		final AlertDialog newDialog = new AlertDialog.Builder(this).setMessage(R.string.set_odometer_message).setPositiveButton(R.string.activity_driving_error_dialog_ok_button, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				if (EldService.getLastData(DriverActivity.this).getSpeed() > 0) {
					stopForOdometer(dialog);
				} else {
					dialog.show();
				}
			}
		}).setCancelable(false).create();

		newDialog.show();
		DrivingFragmentHelper.alertUserWithSound(this);
	}

	/**
	 * EventBus dispatch by type code: 10 to 14 control position tracking and activity recognition,
	 * 5 checks co-driver approvals and 16 schedules a document sync. Codes 5 and 16 are sticky and
	 * removed here so they are not delivered again.
	 */
	@Override
	@Subscribe
	public void onEventTriggered(MessageEvent event) {
		switch (event.getType()) {

			case 10:
				startPositionTracking();
				break;
			case 11:
				stopPositionTracking();
				break;
			case 12:
				bindPositionTrackerService();
				break;
			case 13:
				startActivityRecognitionService();
				break;
			case 14:
				stopActivityRecognitionService();
				break;
			case 5:
				checkForPendingCodriverApprovals();
				EventBus.getDefault().removeStickyEvent(event);
				Log.i(MessagingService.PUSH_NOTIFICATION_TAG, "Removing codriver event");
				break;
			case 16:
				// The sync is scheduled only when mHandler exists, that is after onStart. The
				// event is still removed when it does not.
				if (mHandler != null) {
					if (mPreferencesHelper == null)
						mPreferencesHelper = new PreferencesHelper(this);
					mPreferencesHelper.setIsLastDocumentsSyncScheduled(true);
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mPreferencesHelper == null)
								mPreferencesHelper = new PreferencesHelper(DriverActivity.this);
							// The flag set above can be cleared elsewhere within the minute to
							// cancel the sync.
							if (mPreferencesHelper.isLastDocumentsSyncScheduled()) {
								syncLastDocumentsAsync(getContext());
							} else {
								Log.i("SYNC", "Sync last documents cancelled");
							}
						}
					}, 1 * MINUTE);
				}
				EventBus.getDefault().removeStickyEvent(event);
				Log.i("SYNC", "Sync last documents event");
		}
	}

	/**
	 * Online only: a non-empty list of pending co-drivers asks the driver, and OK opens the
	 * management screen with that list.
	 */
	private void checkForPendingCodriverApprovals() {
		if (NetworkUtils.isOnline(getContext())) {

			NetworkProvider.getProvider().enqueueCall(NetworkProvider.getProvider().getCoDriverService().getPendingCoDriverApprovals(),
					new ApiCallback<ArrayList<ApprovedCoDriverDetails>>() {
						@Override
						public void onSuccess(final ArrayList<ApprovedCoDriverDetails> response) {
							if (response !=null && response.size() > 0) {

								DialogHelper.showAlert(getContext(),
										getString(R.string.pending_approval_heading), getString(R.string.codriver_pending_message),
										getString(R.string.btn_ok), getString(R.string.btn_cancel), new Runnable() {
											@Override
											public void run() {
												startFragment(ManageCoDriver.newInstance(response));
											}
										});
							}
						}
						@Override
						public void onFailure(ApiError e) {
							hideProgress();
						}
					});
		} else {
			DialogHelper.showAlert(getContext(), getString(R.string.error), getString(R.string.network_unavailabel_message));
		}
	}
	/**
	 * Asks for READ_PHONE_STATE; a grant retries logout and a denial does nothing beyond the
	 * library's message.
	 */
	private void checkPhonePermission(){
		PermissionListener permissionlistener = new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				onLogoutButtonClick();
			}

			@Override
			public void onPermissionDenied(List<String> deniedPermissions) {
			}
		};
		TedPermission.with(this)
				.setPermissionListener(permissionlistener)
				.setDeniedMessage(getString(R.string.permission_denied_alert))
				.setPermissions(Manifest.permission.READ_PHONE_STATE)
				.check();
	}

	/**
	 * Builds a non-ongoing notification that opens this activity, using request code 0 and an
	 * immutable PendingIntent from API 23.
	 */
	public Notification getBlutoothBackgroundNotification(){
		PendingIntent contentIntent;
		Intent drivingIntent = new Intent(this, DriverActivity.class);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			contentIntent = PendingIntent.getActivity(this, 0, drivingIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		else
			contentIntent = PendingIntent.getActivity(this, 0, drivingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, GENERAL_CHANNEL_ID)
				.setContentTitle("Gorilla Fleet Intelligence")
				.setContentText("This app is using Bluetooth in background.")
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentIntent(contentIntent)
				.setOngoing(false);
		return builder.build();
	}
	/**
	 * Needs a current user with a vehicle. Binding passes user id, vehicle id and state ordinal to
	 * the tracker; mIsBound is set at once, and mServiceBound only when the connection arrives.
	 */
	private void bindPositionTrackerService() {
		Intent intent = new Intent(this, PositionTrackerService.class);
		intent.setAction("com.syrabex.gorillatracks.services.position.COMMAND_START_TRACKING");
		intent.setPackage(getPackageName());
		intent.putExtra("com.syrabex.gorillatracks.services.position.EXTRA_USER_ID", RulesHolder.getInstance().getCurrentUser().getId());
		intent.putExtra("com.syrabex.gorillatracks.services.position.EXTRA_VEHICLE_ID", RulesHolder.getInstance().getCurrentUser().getVehicle().getId());
		intent.putExtra("com.syrabex.gorillatracks.services.position.EXTRA_STATE", RulesHolder.getInstance().getCurrentState().ordinal());
		bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}
	private void startPositionTracking() {
			bindPositionTrackerService();
	}
	/**
	 * Unbinds only if bindPositionTrackerService ran and always ends tracking through
	 * PositionTrackerHelper.
	 */
	private void stopPositionTracking() {
		if (mIsBound) {
			try {
				unbindService(mServiceConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mIsBound = false;
		}
		PositionTrackerHelper.endTracking(getContext());
	}

	/**
	 * Checks location settings for high accuracy at 10 s intervals (fastest 5 s); it does not
	 * request updates. A resolvable failure opens the system dialog.
	 */
	protected void createLocationRequest() {
		LocationRequest locationRequest = new LocationRequest();
		locationRequest.setInterval(10000);
		locationRequest.setFastestInterval(5000);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

		SettingsClient client = LocationServices.getSettingsClient(this);
		Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

		task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
			@Override
			public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
				// All location settings are satisfied.
			}
		});

		task.addOnFailureListener(this, new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				// A resolvable failure opens the system settings dialog with request code
				// REQUEST_CHECK_SETTINGS. Other failures are ignored.
				if (e instanceof ResolvableApiException) {
					// Location settings are not satisfied, but this can be fixed
					// by showing the user a dialog.
					try {
						ResolvableApiException resolvable = (ResolvableApiException) e;
						resolvable.startResolutionForResult(DriverActivity.this, BaseDrivingFragment.REQUEST_CHECK_SETTINGS);
					} catch (IntentSender.SendIntentException sendEx) {
						// Ignore the error.
					}
				}
			}
		});
	}
	/**
	 * Queues a one-time LastDocumentsSyncWorker that needs a connected network. When offline, only
	 * a log line is written and the work waits for connectivity.
	 */
	public static void syncLastDocumentsAsync(Context context) {

		if (context == null) {
			ConnectionLog.d("SYNC", "Context is null");
			return;
		}

		if (!NetworkUtils.isOnline(context)) {
			ConnectionLog.d("SYNC", "Last Documents Worker will not execute due to no internet");
		}

		Constraints constraints = new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED)
				.build();

		OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(LastDocumentsSyncWorker.class)
				.setConstraints(constraints).build();

		WorkManager.getInstance(context.getApplicationContext()).beginWith(oneTimeWorkRequest).enqueue();
	}

	/**
	 * From API 31, if exact alarms are not allowed, an alert offers to open the system page for
	 * this package.
	 */
	private void checkPermissionToScheduleExactAlarms() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			AlarmManager alarmManager = (AlarmManager) this.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			if (!alarmManager.canScheduleExactAlarms()) {
				// Notify the user that exact alarms are not available and inform them about the inaccuracy.
				DialogHelper.showAlert(this, getString(R.string.warning), getString(R.string.dialog_alarm_notification_msg), getString(R.string.dialog_go_to_setting_btn), new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getPackageName()));
						// NEW_TASK is needed because the settings page is started from the
						// application context.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplicationContext().startActivity(intent);
					}
				});
			}
		}
	}

	/**
	 * Cancels all WorkManager work, then the sync work by unique name and by tag, before enqueuing
	 * a fresh periodic sync; exceptions are logged and do not stop the new enqueue.
	 */
	private void startWorkers() {
		ConnectionLog.d("DriverActivity", "startWorkers called");
		Constraints allNetworkConstraints = new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED)
				.build();

		try{
			WorkManager.getInstance(getApplicationContext()).cancelAllWork();
			WorkManager.getInstance(getApplicationContext()).cancelUniqueWork(Workers.SYNC_LOGS_WORK.toString());
			WorkManager.getInstance(getApplicationContext()).cancelAllWorkByTag("SYNC_LOGS_WORK_TAG");
			ConnectionLog.d("DriverActivity", "All workers should be killed. Thread Id: " + Thread.currentThread().getId());
		}catch (Exception e){
			ConnectionLog.e("DriverActivity", e.getMessage());
		}

		startSyncLogsWorker(allNetworkConstraints);
	}

	private void startSyncLogsWorker(Constraints constraints){
		long syncCycle = 30L;

		// Runs every 30 minutes with a 30-minute initial delay, so the first sync comes about 30
		// minutes after start. CANCEL_AND_REENQUEUE replaces any existing work under the same
		// name.
		PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(SyncWorker.class, syncCycle, TimeUnit.MINUTES)
				.setConstraints(constraints)
				.setInitialDelay(syncCycle, TimeUnit.MINUTES)
				.addTag("SYNC_LOGS_WORK_TAG")
				.build();

		try{
			ConnectionLog.d("DriverActivity", "Starting new SyncWorker");

			WorkManager.getInstance(getApplicationContext())
					.enqueueUniquePeriodicWork(Workers.SYNC_LOGS_WORK.toString(),
							ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
							periodicWorkRequest);
		}catch (Exception e){
			ConnectionLog.e("DriverActivity", e.getMessage());
		}
		ConnectionLog.d("WORK_MANAGER", Workers.SYNC_LOGS_WORK.name() + " Enqueued");
	}

	/**
	 * Returns the activity, so anonymous classes can reach a context without DriverActivity.this.
	 */
	private Context getContext() {
		return this;
	}
	/**
	 * Every caller here passes a speed. The UI locks only when the speed is strictly above 3, so
	 * 3.0 stays unlocked.
	 */
	private boolean shouldBlockUi(double speed) {
		return speed > 3;
	}
}
