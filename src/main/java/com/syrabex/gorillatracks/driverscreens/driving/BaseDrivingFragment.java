/*
 * An abstract map-based driving screen that keeps driver state, ELD connection status and rule
 * alerts in sync with background services. onCreate starts alert tracking, turns the ELD service
 * on or off from preferences, and may fetch the UD log. onStart registers broadcast receivers and
 * subscribes to GettingStateTask; its observer hands each DriverFullStateInfo to the subclass
 * through updateState and setResult, then posts sticky MessageEvent codes 10 or 11. ELD status
 * broadcasts switch three status layouts and schedule mGoOnDutyRunnable on mHandler, guarded by
 * mOnDutyPromptScheduled. mMap and mMarker are shared by the receivers, and any receiver that
 * touches the map does nothing until onMapReady's last-location callback assigns mMap.
 */
package com.syrabex.gorillatracks.driverscreens.driving;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.app.gorillasafety.R;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.MapMode;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.eld.EldStatus;
import com.syrabex.gorillatrack.model.network.AlertSeverity;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.EldWatchDog;
import com.syrabex.gorillatracks.driverscreens.documents.DocumentsCategoryFragment;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.SwitchToOnDutyDialog;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.GetGeoInfoTask;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.GettingStateTask;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.objects.DriverFullStateInfo;
import com.syrabex.gorillatracks.eventbus.MessageEvent;
import com.syrabex.gorillatracks.helpers.DrivingDialogHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionsAnalyzer;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.position.ActivityRecognizedService;
import com.syrabex.gorillatracks.services.position.CoordinateValidator;
import com.syrabex.gorillatracks.services.position.CoordinatesHelper;
import com.syrabex.gorillatracks.services.position.LocationCallBack;
import com.syrabex.gorillatracks.services.position.PositionTrackerHelper;
import com.syrabex.gorillatracks.services.rules.AlertsService;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.unidentifieddriver.UnIdentifiedDriverTask;
import com.syrabex.gorillatracks.utils.AlertsToast;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.GorillaUtil;
import com.syrabex.gorillatracks.utils.models.EventMessage;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Subclasses supply the three ELD layouts and the abstract methods. mAlertsToast is never assigned
 * in this class, yet onNext, onDestroy and the diagnostic receiver dereference it without a null
 * check, so it must be set before any of those run.
 */
public abstract class BaseDrivingFragment extends ContentFragment implements OnMapReadyCallback {

    /**
     * One minute in milliseconds (60 * 1000 = 60000), used to turn ON_DUTY_NEXT_TRY into a delay.
     */
    private static final int MINUTE = 60 * 1000;
    // Minutes until the next on-duty attempt
    private static final int ON_DUTY_NEXT_TRY = 20;
    /**
     * 5 * 60 * 1000 = 300000 ms. mGoOnDutyRunnable uses it both for its first run and for every
     * repeat.
     */
    public static final int NOT_MOVING_DELAY = 5 * 60 * 1000;

    /**
     * updateEldStatus sets the visibility of all three layouts together: NOT_STARTED or TAMPERED
     * shows mEldOff, CONNECTED shows mEldConnected, CONNECTING shows mEldPairing, and a status
     * outside these hides all three.
     */
    protected LinearLayout mEldPairing;
    protected LinearLayout mEldConnected;
    protected LinearLayout mEldOff;

    /**
     * Stays null until the last-location callback in onMapReady assigns it. The position receiver,
     * loadDarkMap and mOnMyPos all check it and do nothing while it is null.
     */
    protected GoogleMap mMap;
    /**
     * Created either by onMapReady when the last location is valid or by the first position
     * broadcast. Later broadcasts only move it, so the map holds at most one such marker.
     */
    protected Marker mMarker;
    private CoordinatesHelper mCoordinatesHelper;


    /**
     * Centres the map at zoom 16 on the current marker. With no marker yet it falls back to the
     * default location at zoom 2. It does nothing before the map is ready.
     */
    protected View.OnClickListener mOnMyPos = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mMap != null) {
                if (mMarker != null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mMarker.getPosition(), 16));
                } else {
                    moveToDefaultLocationOnMap();
                }
            }
        }
    };

    protected AlertsToast mAlertsToast;
    long stopDetectionTime;
    boolean detectedStop = false;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the fragment. removeCallbacks in updateEldStatus can cancel mGoOnDutyRunnable only because
     * the runnable is always posted through this same handler.
     */
    Handler mHandler = new Handler();

    /**
     * Request code for the location-settings resolution dialog started in createLocationRequest;
     * the hosting activity receives the outcome under this code.
     */
    public static final int REQUEST_CHECK_SETTINGS = 1;

    /**
     * True while mGoOnDutyRunnable is posted or repeating. It stops updateEldStatus from posting a
     * second copy each time a status broadcast arrives.
     */
    private boolean mOnDutyPromptScheduled=false;

    /**
     * Registered in onStart and unregistered in onStop. Each broadcast also reapplies the map
     * style, so the AUTO day/night choice follows the time while the screen is open.
     */
    private BroadcastReceiver mStateUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }

            loadDarkMap();
            // A broadcast without a result only refreshes the map style. Nothing is passed to the
            // subclass or to RulesHolder.
            RulesFullResult result = AlertsService.getResult(intent);
            Log.i("UPDATE","Inside mStateUpdateReceiver");
            if (result != null && getActivity() != null) {
                Map<ViolationType, AlertSeverity> alerts = result.getAlerts();
                if (alerts != null && !alerts.isEmpty()) {
                    // IBEACON_VALIDATION_FAIL is removed from the map that getAlerts returns
                    // before the result reaches setResult or RulesHolder. The emptiness check
                    // leaves a null map untouched.
                    alerts.remove(ViolationType.IBEACON_VALIDATION_FAIL);
                }
                BaseDrivingFragment.this.setResult(result);
                // The reset must come before tracking, so that RulesHolder starts this result's
                // alerts and violations from a cleared tracker.
                RulesHolder.getInstance().resetAlertsTracker(result.getAlerts(), result.getViolations());
                RulesHolder.getInstance().trackAlertsAndViolations(result.getAlerts(), result.getViolations());
            }
        }
    };

    /**
     * Follows the tracked position. Each broadcast creates or moves the single marker and
     * recentres the camera at zoom 16, overriding any manual pan.
     */
    private BroadcastReceiver mPositionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded())
                return;

            if (mMap == null)
                return;

            PositionTrackerHelper.Position position = PositionTrackerHelper.getPosition(intent);
                
            LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());

            if (mMarker == null) {
                BitmapDescriptor pin = BitmapDescriptorFactory.fromResource(R.drawable.marker_pin);
                mMarker = mMap.addMarker(new MarkerOptions().icon(pin).position(latLng));
            } else {
                mMarker.setPosition(latLng);
            }

            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        }
    };

    /**
     * Returns a new observer on every call. That makes wasLoaded per subscription, so every fresh
     * subscription from onStart or mOnNewState first resets the toast and only updates it on later
     * emissions.
     */
    protected ResourceObserver<? super DriverFullStateInfo> getDriverStateResourceObserver() {
        return new ResourceObserver<DriverFullStateInfo>() {

            boolean wasLoaded = false;

            // On failure the progress indicator is hidden and the error goes to handleError, which
            // is given back() as the action to run.
            @Override
            public void onError(Throwable t) {
                t.printStackTrace();
                hideProgress();
                handleError(t, () -> back());
            }

            @Override
            public void onComplete() {}

            @Override
            public void onNext(DriverFullStateInfo driverFullStateInfo) {
                Log.i("State Task","On GettingStateTask onNext");
                hideProgress();
                // The state goes to the subclass before the rules result. A subclass's setResult
                // can therefore rely on the state already being applied.
                updateState(driverFullStateInfo.getDriverState());

                RulesFullResult rulesFullResult = driverFullStateInfo.getAllRulesResult();

                RulesHolder rulesHolder = RulesHolder.getInstance();
                setResult(rulesFullResult);

                // Sends stored coordinates off the main thread on every emission. See
                // sendPositions for the conditions.
                new PositionSendOperation().execute();
                if (getActivity() != null) {
                    // Any known state other than OffDuty, or OffDuty or null with personal use,
                    // posts sticky event 10 when the device has GPS and otherwise shows the no-GPS
                    // dialog. OffDuty or null without personal use posts event 11. With no
                    // activity, no event is posted.
                    if (driverFullStateInfo.getDriverState() != DriverState.OffDuty && driverFullStateInfo.getDriverState()!=null ) {
                        if(GorillaUtil.hasGPSDevice(getActivity())) {
                            EventBus.getDefault().postSticky(new MessageEvent(10));
                        } else {
                            GorillaUtil.showNoGpsDialog(getActivity());
                        }
                    } else {
                        if(driverFullStateInfo.isPersonalUse()){
                            if(GorillaUtil.hasGPSDevice(getActivity())) {
                                EventBus.getDefault().postSticky(new MessageEvent(10));
                            } else {
                                GorillaUtil.showNoGpsDialog(getActivity());
                            }
                        } else {
                            EventBus.getDefault().postSticky(new MessageEvent(11));
                        }
                    }
                } else {
                    if(getActivity() != null){
                        EventBus.getDefault().postSticky(new MessageEvent(11));
                    }
                }

                // The first emission only resets the toast to the loaded alerts. Later emissions
                // update the toast and reset and retrack RulesHolder, which keeps the tracker in
                // step with fresh results.
                if (wasLoaded) {
                    mAlertsToast.update(rulesFullResult.getAlerts(), rulesFullResult.getViolations());
                    rulesHolder.resetAlertsTracker(rulesFullResult.getAlerts(), rulesFullResult.getViolations());
                    rulesHolder.trackAlertsAndViolations(rulesFullResult.getAlerts(), rulesFullResult.getViolations());
                } else {
                    mAlertsToast.reset(rulesFullResult.getAlerts(), rulesFullResult.getViolations());
                }
                wasLoaded = true;

            }
        };
    }

    private void startPositionTracking(DriverFullStateInfo driverFullStateInfo, RulesHolder rulesHolder) {
        PositionTrackerHelper.startTracking(getActivity(), rulesHolder.getCurrentUser().getId(),
                rulesHolder.getCurrentUser().getVehicle().getId(), driverFullStateInfo.getDriverState());
    }

    /**
     * Fills the activity's username view with the first and last name of the last successfully
     * logged-in user. It skips this when the user or the view is missing, and only logs a database
     * error.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            User user = DatabaseProvider.getInstance().getUserDao().queryForId(NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserId());
            if (user != null && getActivity().findViewById(R.id.txt_username) != null)
                ((TextView)getActivity().findViewById(R.id.txt_username)).setText(user.getFirstName() + " " + user.getLastName());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    /**
     * Channel id used by both notification builders. On Android 8 and later a notification is
     * shown only if a channel with this id has been created.
     */
    final String GENERAL_CHANNEL_ID = "GorillaFleetIntelligence.General";

    /**
     * Builds a dismissible notification, not an ongoing one, that reopens DriverActivity, and
     * returns it without posting it. It uses request code 0 and the same intent as
     * getAlertsBackgroundNotification, so both resolve to one shared PendingIntent.
     */
    public Notification getBlutoothBackgroundNotification() {
        final Intent notificationIntent = new Intent(getActivity(), DriverActivity.class);
        // FLAG_IMMUTABLE is added only on API 23 and above. FLAG_UPDATE_CURRENT reuses an earlier
        // PendingIntent with the same request code and intent, so that one stays valid.
        final PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0,
                notificationIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                        PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity(), GENERAL_CHANNEL_ID)
                .setContentTitle("Gorilla Safety")
                .setContentText("This app is using Bluetooth in background.")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(contentIntent)
                .setOngoing(false);

        return builder.build();
    }

    /**
     * Same construction as the Bluetooth notification with different text. Because it has the same
     * request code and intent, it also shares that PendingIntent, and FLAG_UPDATE_CURRENT keeps it
     * current.
     */
    public Notification getAlertsBackgroundNotification() {
        final Intent notificationIntent = new Intent(getActivity(), DriverActivity.class);
        final PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0,
                notificationIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                        PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity(),GENERAL_CHANNEL_ID)
                .setContentTitle("Gorilla Safety")
                .setContentText("This app is tracking alerts in background.")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(contentIntent)
                .setOngoing(false);


        return builder.build();
    }

    /**
     * Runs once per fragment instance, unlike onStart. Work done here, such as the data-diagnostic
     * receiver, lives until onDestroy rather than across start/stop cycles.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertsService.startAlertTracking(getActivity());
        PreferencesHelper preferencesHelper = new PreferencesHelper(getActivity());
        mCoordinatesHelper = CoordinatesHelper.getInstance();
        if (preferencesHelper.getUseEld() || preferencesHelper.getIsAOBRD()) {
            // The static flag lets the service be switched on only when it is not already enabled.
            // The watchdog is started on every pass through this branch.
            if (!EldService.sIsEldEnabled) {
                EldService.setEldEnabled(getActivity(), true);
            }
            EldWatchDog.start(getActivity().getApplication());
        } else {
            EldService.setEldEnabled(getActivity(), false);
        }
        // The diagnostic receiver is registered only outside AOBRD mode. In AOBRD mode the stored
        // malfunction and diagnostic events are cleared instead, which is why onDestroy guards its
        // unregister.
        if (!preferencesHelper.getIsAOBRD()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(MalfunctionsAnalyzer.ACTION_DATA_DIAGNOSTIC_EVENT);
            ContextCompat.registerReceiver(getActivity(), mOnReceiveDataDiagnosticEvent, filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            RulesHolder.getInstance().clearMalfuctionAndDataDiagnosticEvents();
        }


        if (preferencesHelper.getUseEld() || preferencesHelper.getIsAOBRD()) {
            fetchUdLogFromServer();
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstance) {
        return super.onCreateView(inflater, container, savedInstance);
    }

    /**
     * Fire-and-forget: the task runs on a new thread, emitted values and completion are ignored,
     * and errors are only logged to ConnectionLog. The subscription is not kept, so nothing
     * cancels it when the fragment goes away.
     */
    private void fetchUdLogFromServer() {
        UnIdentifiedDriverTask.createTask(
                getActivity(), UnIdentifiedDriverTask.UdTask.FETCH_UD_LOG_FROM_SERVER)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Object value) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        ConnectionLog.d("UNIDENTIFIED", "error" + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Every registration here has a matching unregister in onStop. The progress indicator shown
     * here stays up until the state observer's onNext or onError hides it.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() == null) {
            return;
        }
        AlertsService.registerReceiver(getActivity(), mStateUpdateReceiver);
        PositionTrackerHelper.registerPositionReceiver(getActivity(), mPositionReceiver);

        addSubscription(GettingStateTask.createTask(), getDriverStateResourceObserver());
        setMenuEnabled(true);
        showProgress();

        // The toolbar is black while this screen is started; onStop sets it back to transparent.
        if (getActivity().findViewById(R.id.lyt_toolbar) != null)
            getActivity().findViewById(R.id.lyt_toolbar).setBackgroundColor(Color.BLACK);

        PreferencesHelper preferencesHelper = new PreferencesHelper(getActivity());
        // onStop repeats the same preference test to decide whether to unregister these two
        // receivers, so both tests must give the same answer for each start/stop pair.
        if (preferencesHelper.getUseEld() || preferencesHelper.getIsAOBRD()) {
            EldService.registerReceiverForEldStatus(getActivity(), mEldStatus);
            registerVehicleStillReceiver();
            // After 50 ms the last stored ELD status is applied, so the layouts are correct before
            // any new broadcast arrives. The isAdded check covers detachment within that delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    updateEldStatus(EldService.getLastStatus(getContext()));
                }
            }, 50);
        }
        // Registered whatever the ELD preferences are. Each broadcast reloads the full driver
        // state through a new observer.
        ContextCompat.registerReceiver(getActivity(), mOnNewState,
                new IntentFilter("com.app.gorillafleetintelligence.services.rules.RulesHolder.ACTION_NEW_STATUS"),
                ContextCompat.RECEIVER_NOT_EXPORTED);



    }

    @Override
    public int getMenuId() {
        return R.id.menu_driving;
    }

    @Override
    public int getTitle() {
        return R.string.fragment_diving_title;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() == null) {
            return;
        }
        getActivity().unregisterReceiver(mStateUpdateReceiver);
        getActivity().unregisterReceiver(mPositionReceiver);

        if (getActivity().findViewById(R.id.lyt_toolbar) != null)
            getActivity().findViewById(R.id.lyt_toolbar).setBackgroundColor(Color.TRANSPARENT);

        PreferencesHelper preferencesHelper = new PreferencesHelper(getActivity());
        if (preferencesHelper.getUseEld() || preferencesHelper.getIsAOBRD()) {
            getActivity().unregisterReceiver(mEldStatus);
            getActivity().unregisterReceiver(mOnVehicleStill);
        }
        getActivity().unregisterReceiver(mOnNewState);

    }

    /**
     * Zoom 2 shows a wide area around the validator's default point. Callers must make sure mMap
     * is non-null first.
     */
    private void moveToDefaultLocationOnMap() {
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(CoordinateValidator.getDefaultLatLng(), 2));
    }

    /**
     * Only OffDuty asks for confirmation. The dialog is given callback together with an action
     * that opens DocumentsCategoryFragment, and every other state runs callback straight away on
     * the calling thread.
     */
    protected void askForConfirm(DriverState state, Runnable callback) {
        if (state == DriverState.OffDuty) {
            DialogHelper.askConfirm(getActivity(),
                    getActivity().getString(R.string.dialog_offduty_title),
                    getActivity().getString(R.string.dialog_offduty_message),
                    getActivity().getString(R.string.dialog_offduty_confirm),
                    getActivity().getString(R.string.dialog_offduty_cancel),
                    callback,
                    () -> startFragment(new DocumentsCategoryFragment()));
        } else {
            callback.run();
        }
    }
    /**
     * The receiver was registered only outside AOBRD mode. Unregistering a receiver that was never
     * registered throws IllegalArgumentException, which the catch absorbs.
     */
    @Override
    public void onDestroy() {
        mAlertsToast.clear();
        if (getActivity() != null) {
            try {
                getActivity().unregisterReceiver(mOnReceiveDataDiagnosticEvent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }
    /**
     * mMap is assigned only inside the last-location callback. Until that callback runs, the
     * receivers and mOnMyPos treat the map as not ready.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        if (getActivity() != null) {
            PositionTrackerHelper.getLastKnownLocation(getContext(), new LocationCallBack() {
                @Override
                public void onLastLocation(Location location) {

                    mMap = googleMap;
                    loadDarkMap();
                    LatLng latLng = new LatLng(0, 0);
                    // A null or invalid location leaves the (0,0) placeholder unused, creates no
                    // marker and shows the default view at zoom 2 instead.
                    if (location != null && CoordinateValidator.isValid(location.getLatitude(), location.getLongitude())) {
                        latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        mMarker = mMap.addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_pin))
                                .position(latLng));
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                    } else {
                        moveToDefaultLocationOnMap();
                    }
                }
            });
        }
    }

    protected abstract void askForNotesAndLocation(DriverState state, boolean isMovingOfEld, boolean forceShow, boolean forcePosition);

    /**
     * NIGHT always applies the dark JSON style. AUTO applies it when timeInMinutes is below 360 or
     * at least 1080, so 330 and 1080 give the dark style and 720 gives the normal one. Every other
     * case clears the custom style with null.
     */
    private void loadDarkMap() {
        if (!isAdded()) {
            return;
        }
        if(mMap == null){
            return;
        }
        PreferencesHelper prefs = new PreferencesHelper(getActivity());
        MapMode mode = prefs.getMapMode();
        long timeInMinutes = RulesHolder.getInstance().getMinutes(Calendar.getInstance());
        if (mode == MapMode.NIGHT || (mode == MapMode.AUTO && (timeInMinutes < 6 * 60 || timeInMinutes >= 6 * 60 + 12 * 60))) {
            // Loading map style from JSON
            try {
                boolean success = mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.style_json));
                if (!success) {
                    Log.e("MAP", "Style parsing failed.");
                } else {
                    Log.d("MAP", "******************   DARK MAP   ******************");
                }
            } catch (Resources.NotFoundException e) {
                Log.e("MAP", "Can't find style. Error: ", e);
            }
        } else {
            boolean success = mMap.setMapStyle(null);
            if (!success) {
                Log.e("MAP", "Style parsing failed.");
            } else {
                Log.d("MAP", "******************   NORMAL MAP   ******************");
            }
        }
    }

    /**
     * Called by the state observer with the latest state, before setResult runs for the same
     * emission.
     */
    protected abstract void updateState(DriverState driverState);

    /**
     * Called from both the state observer and mStateUpdateReceiver, and always on the main thread
     * in this class.
     */
    protected abstract void setResult(RulesFullResult rulesFullResult);

    /**
     * A local-radius cycle returns before anything changes, leaving the layouts and any scheduled
     * prompt as they were.
     */
    protected void updateEldStatus(EldStatus eldStatus) {
        if (!isAdded()) {
            return;
        }
        if (RulesHolder.getInstance().getCycleType().isLocalRadius()) {
            return;
        }

        mEldOff.setVisibility(
                eldStatus == EldStatus.NOT_STARTED || eldStatus == EldStatus.TAMPERED ? View.VISIBLE : View.GONE);
        mEldConnected.setVisibility(eldStatus == EldStatus.CONNECTED ? View.VISIBLE : View.GONE);
        mEldPairing.setVisibility(eldStatus == EldStatus.CONNECTING ? View.VISIBLE : View.GONE);

        if (!isAdded()) return;

        // Scheduling reads the stored last status rather than the eldStatus argument. Example: not
        // connected while Driving with no prompt pending posts mGoOnDutyRunnable for 300000 ms,
        // while a later CONNECTED status cancels it and clears the flag.
        if(EldService.getLastStatus(getActivity()).equals(EldStatus.CONNECTED)==false && RulesHolder.getInstance().getCurrentState().equals(DriverState.Driving)) {
            Log.d("eldstatusvalue dscnect1", String.valueOf(mOnDutyPromptScheduled));
            if (mOnDutyPromptScheduled == false) {
                mOnDutyPromptScheduled = true;
                Log.d("eldstatusvalue dscnect2", String.valueOf(true));
                mHandler.postDelayed(mGoOnDutyRunnable, NOT_MOVING_DELAY);
            }
        }
        if(EldService.getLastStatus(getActivity()).equals(EldStatus.CONNECTED)) {
            Log.d("eldstatusvalue connect", String.valueOf(mOnDutyPromptScheduled));
            mHandler.removeCallbacks(mGoOnDutyRunnable);
            mOnDutyPromptScheduled = false;
        }
    }

    /**
     * Fires NOT_MOVING_DELAY after updateEldStatus schedules it. While the ELD is still not
     * connected, the state is Driving and the device is not detected in a vehicle, it prompts for
     * on-duty and re-posts itself every 5 minutes, keeping mOnDutyPromptScheduled true. In any
     * other case it stops repeating and clears the flag, so a later updateEldStatus can schedule it
     * again.
     */
    private Runnable mGoOnDutyRunnable=new Runnable() {
        @Override
        public void run() {

             // A detached fragment returns here without clearing mOnDutyPromptScheduled.
             // updateEldStatus then won't schedule again until a CONNECTED status resets the flag.
             if (!isAdded()){
                 return;
             }
            Log.d("eldstatusvalue runnable", String.valueOf(mOnDutyPromptScheduled));
            if (EldService.getLastStatus(getActivity()).equals(EldStatus.CONNECTED)==false && RulesHolder.getInstance().getCurrentState().equals(DriverState.Driving)) {
    if (ActivityRecognizedService.isDeviceInVehicle() == false) {
    // goOnDuty returns a 20-minute delay that is not used here; the repeat interval is
    // NOT_MOVING_DELAY.
    goOnDuty();
    mHandler.postDelayed(this, NOT_MOVING_DELAY);
    mOnDutyPromptScheduled = true;
} else {
    mOnDutyPromptScheduled = false;
}
}
else{
    mOnDutyPromptScheduled=false;
    }
       }
    };

    /**
     * Runs on the AsyncTask worker thread. It sends nothing when the fragment is detached or the
     * device is offline, and it obtains the helper again if it is still null.
     */
    private void sendPositions() {
        if (isAdded() && NetworkUtils.isOnline(getActivity())) {
            if (mCoordinatesHelper == null)
                mCoordinatesHelper = CoordinatesHelper.getInstance();

            mCoordinatesHelper.sendCoordinates(true);
        }
    }

    /**
     * Registered only when ELD or AOBRD is in use. It passes the status carried by the intent to
     * updateEldStatus.
     */
    private BroadcastReceiver mEldStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            EldStatus status = EldService.getStatus(intent);
            updateEldStatus(status);
        }
    };

    /**
     * Reacts only to the UPDATE_ELD_STATUS action and ignores every other action. It re-evaluates
     * the layouts and scheduling from the last stored status.
     */
    @Subscribe
    public void onEvent(EventMessage event) {
        if ("UPDATE_ELD_STATUS".equals(event.getAction())) {
            updateEldStatus(EldService.getLastStatus(getContext()));
        }
    }

    /**
     * Granted fine location goes straight to the settings check; otherwise the permission is
     * requested first. On success both paths post sticky event 10.
     */
    protected void enableLocationPermission(DriverFullStateInfo driverFullStateInfo, RulesHolder rulesHolder) {
        if (TedPermission.isGranted(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            createLocationRequest(driverFullStateInfo, rulesHolder);
        } else {
            checkLocationPermissions(driverFullStateInfo, rulesHolder);
        }
    }

    /**
     * Checks the device settings against a high-accuracy request with a 10 s interval and a 5 s
     * fastest interval. A resolvable failure opens the system dialog under REQUEST_CHECK_SETTINGS;
     * any other failure is silent.
     */
    protected void createLocationRequest(DriverFullStateInfo driverFullStateInfo, RulesHolder rulesHolder) {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);


        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(getActivity())
                .checkLocationSettings(builder.build());

        task.addOnSuccessListener(getActivity(), new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                EventBus.getDefault().postSticky(new MessageEvent(10));
                }

        });

        task.addOnFailureListener(getActivity(), new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (e instanceof ResolvableApiException) {
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            }
        });
    }



    /**
     * Only a grant posts sticky event 10. A denial posts nothing, and TedPermission shows the
     * permission_denied_alert message.
     */
    private void checkLocationPermissions(DriverFullStateInfo driverFullStateInfo, RulesHolder rulesHolder){
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                EventBus.getDefault().postSticky(new MessageEvent(10));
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

    /**
     * Outside local-radius cycles it looks up the current address on a new thread and handles the
     * result on the main thread. It returns 20 * 60000 = 1200000 ms whatever happens.
     */
    private long goOnDuty() {
        if (!RulesHolder.getInstance().getCycleType().isLocalRadius()) {
            GetGeoInfoTask.createTask(getActivity().getApplicationContext())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(getOnGetAddressForOnDutyAction(getActivity()));
        }
        return ON_DUTY_NEXT_TRY * MINUTE;
    }

    /**
     * Its only job is to move sendPositions off the main thread.
     */
    private class PositionSendOperation extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            sendPositions();
            return null;
        }
    }

    /**
     * Static, and given the activity explicitly. It checks the state again when the address
     * arrives, because the driver may have left Driving during the lookup.
     */
    private static Consumer<GetGeoInfoTask.GeoAddress> getOnGetAddressForOnDutyAction(FragmentActivity activity) {
        return new Consumer<GetGeoInfoTask.GeoAddress>() {
            @Override
            public void accept(GetGeoInfoTask.GeoAddress geoAddress) throws Exception {
                if (RulesHolder.getInstance().getCurrentState() != DriverState.Driving) {
                    return;
                }

                String address = RulesHolder.getLocationFromAddress(geoAddress.value);
                try {
                    SwitchToOnDutyDialog dialog = SwitchToOnDutyDialog.create(address);
                    dialog.show(activity.getSupportFragmentManager(),
                            SwitchToOnDutyDialog.class.getName());
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    DrivingDialogHelper.goOnDuty(activity.getApplicationContext(), address);
                }
            }
        };
    }

    /**
     * Registered in onStart next to mEldStatus and unregistered under the same preference test in
     * onStop.
     */
    private void registerVehicleStillReceiver() {
        ContextCompat.registerReceiver(getActivity(), mOnVehicleStill,
                new IntentFilter("com.app.gorillafleetintelligence.ACTION_VEHICLE_STILL"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * A still-vehicle broadcast carries no status, so the last stored ELD status is re-evaluated,
     * which may schedule or cancel the on-duty prompt.
     */
    private BroadcastReceiver mOnVehicleStill = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            updateEldStatus(EldService.getLastStatus(context));
        }
    };
    public interface LastKnownLocationCallback {
    }

    /**
     * Each broadcast subscribes with a new observer, so its first emission resets the toast rather
     * than updating it.
     */
    private BroadcastReceiver mOnNewState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            addSubscription(GettingStateTask.createTask(), getDriverStateResourceObserver());
        }
    };
    private BroadcastReceiver mOnReceiveDataDiagnosticEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            // When the extra is missing it counts as false, so the toast is then updated with
            // RulesHolder's malfunction alerts and an empty violation set.
            if (!intent.getBooleanExtra(MalfunctionsAnalyzer.EXTRA_IS_DIAGNOSTIC_EVENT, false)) {
                mAlertsToast.update(RulesHolder.getInstance().getAlertsForMalfunctions(),
                        EnumSet.noneOf(ViolationType.class));
            }
            EldStatus status = null;
            if(getActivity() != null) {
                status = EldService.getLastStatus(getActivity());
            }
            Boolean isRedView = false;
            if (status != null && status != EldStatus.TAMPERED) {
                isRedView = true;
            }
        }
    };



}
