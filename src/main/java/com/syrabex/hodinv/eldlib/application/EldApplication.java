/*
 * Connects to an ELD device over one of several links and turns what the device sends into calls
 * on an EldData callback. enable and enableOBD2 open an EldController channel, register decoding
 * handlers on it and send commands through an EldApplicationReliableQueue. enableGeoMetrics drives
 * a raw BluetoothGatt client through GeometrisManager, enableIosix hands the link to
 * IosixConnectivityManager, and enableAtlas uses the TrackerService SDK. A single-thread
 * scheduler, started by those enable methods or by initJ1939Requests and initOBD2Requests, marks
 * the link Tampered after MAX_DELAY without traffic and grades each parameter by age. On the
 * controller path, firmware at or above 0x3C must pass an HMAC seed and hash exchange before
 * filters are queued, and an odometer source is chosen only after ODO_INITIAL_WAIT_TIME of
 * collecting sources.
 */
package com.syrabex.hodinv.eldlib.application;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pt.sdk.AbstractTrackerStateObserver;
import com.pt.sdk.BaseRequest;
import com.pt.sdk.BaseStatus;
import com.pt.sdk.DateTimeParam;
import com.pt.sdk.GeolocParam;
import com.pt.sdk.RequestHandler;
import com.pt.sdk.StatusHandler;
import com.pt.sdk.SystemVar;
import com.pt.sdk.TSError;
import com.pt.sdk.TrackerAlreadyConnectedException;
import com.pt.sdk.TrackerNotFoundException;
import com.pt.sdk.TrackerService;
import com.pt.sdk.request.GetDeviceInfo;
import com.pt.sdk.request.GetSystemVar;
import com.pt.sdk.request.SetSystemVar;
import com.pt.sdk.request.TelemetryEventHandler;
import com.pt.sdk.status.AckEvent;
import com.pt.ws.DeviceInfo;
import com.syrabex.hodinv.eldlib.BTGatt.BtSmartUuid;
import com.syrabex.hodinv.eldlib.BTGatt.EldAppWaitThread;
import com.syrabex.hodinv.eldlib.BTGatt.GattHelper;
import com.syrabex.hodinv.eldlib.BTGatt.GattServiceListener;
import com.syrabex.hodinv.eldlib.BTGatt.GattServices;
import com.syrabex.hodinv.eldlib.BTGatt.WaitCompleteListener;
import com.syrabex.hodinv.eldlib.EldController;
import com.syrabex.hodinv.eldlib.EldLogger;
import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.application.PT30Hardware.AtlasDataInfo;
import com.syrabex.hodinv.eldlib.application.PT30Hardware.PT30Data;
import com.syrabex.hodinv.eldlib.application.PT30Hardware.PT30OdometerWriteSuccessListener;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;
import com.syrabex.hodinv.eldlib.channel.EldChannel;
import com.syrabex.hodinv.eldlib.channel.EldChannelCreator;
import com.syrabex.hodinv.eldlib.channel.EldChannelType;
import com.syrabex.hodinv.eldlib.channel.EldStatusListener;
import com.syrabex.hodinv.eldlib.channel.bluetooth.BHelper;
import com.syrabex.hodinv.eldlib.channel.bluetooth.ConnectionInfo;
import com.syrabex.hodinv.eldlib.command.EldCommand;
import com.syrabex.hodinv.eldlib.command.EldCommandObd2VinRequest;
import com.syrabex.hodinv.eldlib.command.EldCommandSendTxObd2;
import com.syrabex.hodinv.eldlib.command.EldCommandSetFilterJ1939;
import com.syrabex.hodinv.eldlib.command.EldLoginCommandRequest;
import com.syrabex.hodinv.eldlib.command.EldLogoutCommandRequest;
import com.syrabex.hodinv.eldlib.command.HMAC.EldCommandRequestHMACSeed;
import com.syrabex.hodinv.eldlib.command.HMAC.EldHCommandMACHashRequest;
import com.syrabex.hodinv.eldlib.command.J1587.EldCommandBroadcastDistanceRequestJ1587;
import com.syrabex.hodinv.eldlib.command.J1587.EldCommandBroadcastEngineHoursRequestJ1587;
import com.syrabex.hodinv.eldlib.command.J1587.EldCommandBroadcastRPMRequestJ1587;
import com.syrabex.hodinv.eldlib.command.J1587.EldCommandBroadcastSpeedRequestJ1587;
import com.syrabex.hodinv.eldlib.command.concret.EldCommandBatchRequest;
import com.syrabex.hodinv.eldlib.command.concret.EldCommandBroadcastEngineHoursRequestJ1939;
import com.syrabex.hodinv.eldlib.command.concret.EldCommandBroadcastVINRequestJ1587;
import com.syrabex.hodinv.eldlib.command.concret.EldCommandBroadcastVINRequestJ1939;
import com.syrabex.hodinv.eldlib.command.concret.EldCommandRecordDiscard;
import com.syrabex.hodinv.eldlib.command.concret.EldCommandRequestRecordCount;
import com.syrabex.hodinv.eldlib.command.concret.EldCommandSetFilterDistanceHighJ1939;
import com.syrabex.hodinv.eldlib.command.concret.EldCommandSetFilterDistanceJ1939;
import com.syrabex.hodinv.eldlib.command.concret.EldCommandSetFilterVINJ1587;
import com.syrabex.hodinv.eldlib.command.concret.EldCommandSetFilterVINJ1939;
import com.syrabex.hodinv.eldlib.command.concret.EldSetDigitalOdometerRequest;
import com.syrabex.hodinv.eldlib.consts.Resolution;
import com.syrabex.hodinv.eldlib.handler.EldHandler;
import com.syrabex.hodinv.eldlib.handler.EldHandlerDistanceJ1587;
import com.syrabex.hodinv.eldlib.handler.EldHandlerHMACSeed;
import com.syrabex.hodinv.eldlib.handler.EldHandlerHashReceipt;
import com.syrabex.hodinv.eldlib.handler.EldHandlerReceiptTxJ1939;
import com.syrabex.hodinv.eldlib.handler.EldHandlerReceiptTxObd2;
import com.syrabex.hodinv.eldlib.handler.EldHandlerVelocityJ1587;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerBatchRecord;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerDigitalOdometer;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerDistance;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerEngineHours;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerEngineHoursJ1587;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerLocation;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerRPMJ1587;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerRecCount;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerStatus;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerVin;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerVin1939;
import com.syrabex.hodinv.eldlib.iosix.IosixConnectivityManager;
import com.syrabex.hodinv.eldlib.iosix.IosixServiceManager;
import com.syrabex.hodinv.eldlib.message.EldMessage;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements GeometrisManager.UnIdentifiedDriverLogObserver so that the GeometrisManager built in
 * the constructor can report raw traffic, unidentified-driving counts, sync start and end, and
 * parsed records back through the onReceived and onSync callbacks near the end of this class.
 */
public class EldApplication implements GeometrisManager.UnIdentifiedDriverLogObserver {
    /**
     * Source order used by findSourceToUse. The first entry that appears among the received
     * sources is chosen. If none appears, the most recently received source is used, so list order
     * alone decides precedence between known sources.
     */
    private static final ArrayList<Byte> PRIORITY_LIST = new ArrayList<>(Arrays.asList(
            (byte)0x17, (byte)0x31, (byte)0x00, (byte)0x32, (byte)0x80, (byte)0x8C));

    /**
     * Initial delay, in ms, before the OBD2 request group first runs in setupObd2Handlers. After
     * that, each run starts 16 000 ms after the previous run has finished.
     */
    private static final long REQUESTS_GROUP = 10 * 1000;

    /**
     * Pause between OBD2 requests in getRequestsGroup. Four pauses per run block the scheduler
     * thread for about 12 s, so with the 16 s fixed delay a new group starts roughly every 28 s.
     */
    private static final long REQUEST_DELAY = 3 * 1000;
    /**
     * Tamper-check period. startTamperCheckScheduler reads it in seconds, so the first check runs
     * 10 s after start and each later check runs 10 s after the previous one ends.
     */
    private static final long DELAY = 10;

    /**
     * Silence limit in ms. The tamper checks mark a Connected link Tampered once mLastMessageTime
     * is older than this, and processTimeAndMessage reports onError for any parameter older than
     * this.
     */
    private static final long MAX_DELAY = 120000;


    /**
     * Age in ms past which a parameter is reported with onWarning instead of onGood. For example,
     * a speed last seen 45 s ago is a warning, and one seen 20 s ago is good.
     */
    private static final long LOW_DELAY = 30000;
    /**
     * Age in ms (15 minutes) past which onFailure is sent in addition to onError. A parameter last
     * seen 3 minutes ago gets only onError; one last seen 16 minutes ago gets both.
     */
    private static final long CRITICAL_DELAY = 900000;

    /**
     * Length of the window after mConnectedTime during which bus distance messages only record
     * their source. After the window, the first message picks a protocol through setSimmaProtocol
     * and values start being reported.
     */
    private static final long ODO_INITIAL_WAIT_TIME = 30 * 1000;
    private static final long DELAY_TIME = 60000;
    /**
     * Static, so both counters are shared by every EldApplication in the process.
     * sHMACRequestCount counts calls that get past the version and retry gate in
     * enableHMACSecurity; sHMACRetryCount counts failed hash receipts and stops new seed requests
     * once it reaches MAX_HMAC_RETRY_COUNT.
     */
    public static int sHMACRequestCount;
    public static int sHMACRetryCount;

    /**
     * Max HMAC retry count for authentication
     */
    public static final int MAX_HMAC_RETRY_COUNT = 3;

    /**
     * Factor used to turn miles into kilometres for the J1587 odometer and the digital odometer.
     * For example, 100 miles becomes 160.9344.
     */
    private static final double MILES_TO_KM_CONSTANT = 1.609344;
    /**
     * Upper bound for raw J1939 distance totals. isInvalidOdometer drops any total at or above it
     * before source bookkeeping, so such readings neither count as a source nor refresh the
     * odometer timestamp.
     */
    private static final long MAX_ODO_VALUE = 4211081216L;


    /**
     * Wall-clock start of the current unidentified sync. Zero means unset; initLastMessageTime,
     * onRecCount and onReceivedUDCount fill it. isUnidentifiedLogCompleted ends the sync once a
     * record's timestamp is later than this.
     */
    private long mUnIdentifiedStartTime;

    private final Application mContext;
    private final String mBleDeviceAddress;
    private final Long mTruckId;
    private final GeometrisManager mGManager;
    /**
     * Invoked once a hash receipt reports success, after mFiltersEnabled has been set.
     */
    private HMACAuthenticator hmacAuthenticator;
    /**
     * True after a successful hash receipt. With it true, status messages report the Simma version
     * even at firmware 0x3E or above, and enableHMACSecurity stops asking for seeds.
     */
    private boolean mHMACUnlocked = false;
    /**
     * Set when a seed request is queued and cleared after a failed receipt or a reconnect. It
     * keeps repeated status messages from queuing a second seed request while one exchange is
     * still open.
     */
    private boolean mHMACSent = false;
    /**
     * Gate for initJ1939Requests and initOBD2Requests on firmware at or above 0x3C or of unknown
     * version. Only a successful hash receipt sets it, and nothing here clears it, so a later
     * enable on the same instance can queue filters at once.
     */
    private boolean mFiltersEnabled = false;
    /**
     * Set once a request set has been queued. The J1939 status handler checks it so that filters
     * are queued on the first qualifying status and not again on later ones.
     */
    private boolean mInitiateSimmaRequests = false;
    private EldCommandRequestHMACSeed eldCommandRequestHMACSeed;
    private volatile EldData mCallback;
    private volatile EldLogger mLogger;
    private EldChannelType mChannelType;
    private EldController mController;
    /**
     * Created by enable and enableOBD2 and set to null by disable. Methods that add to it, such as
     * addLogoutCommandToQueue, require one of the enable calls to have run first.
     */
    private volatile EldApplicationReliableQueue mQueue;
    private ScheduledExecutorService mScheduler;
    private ScheduledExecutorService mObd2Scheduler;
    /**
     * Time of the last traffic from any path: controller messages, GeometrisManager data, the
     * IOSIX and GATT connects, and TrackerService events. Both tamper checks compare against it.
     */
    private volatile long mLastMessageTime;
    /**
     * Per-parameter last-seen times. Zero means never seen; initLastMessageTime replaces zero with
     * the current time, so a new link starts out good and only becomes stale after 30 s without
     * data.
     */
    private long mLastEngineTime;
    private long mLastSpeedTime;
    /**
     * OBD2 odometer baseline passed to enableOBD2. sendDigitalOdometerSetRequest writes it to the
     * device, and it is raised whenever an 0x2E reply is at least as large.
     */
    private double mLastOdometerValue;
    private long mLastOdometerTime;
    private long mLastEngineHoursTime;
    /**
     * Used as a millisecond epoch in getObd2Handler: engine hours there are the elapsed time since
     * this value, converted to hours.
     */
    private long mLastEngineHoursValue;
    private volatile PT30Data mOnPT30Data;
    /**
     * Number of live TrackerService events since the last historic one. processHistoricData resets
     * it to zero, and once it exceeds 5 while a sync is open, mAtlasEventHandler reports the
     * collected records.
     */
    private int mAtlasRecordCount;
    /**
     * Unidentified records collected so far. It is replaced by a new list after each completed
     * report, so records from a finished sync are not reported twice.
     */
    private ArrayList<EldBatchData> mBatchData;
    private GattServices mGattServices;
    private IosixServiceManager mIosixServiceManager;
    /**
     * Both versions stay -1 until the first status payload arrives. With -1 and mFiltersEnabled
     * false, initJ1939Requests and initOBD2Requests return without queuing anything.
     */
    private int mHardwareVersion = -1;
    private int mSoftwareVersion = -1;
    /**
     * Port 0 J1939 requests. EldHandlerReceiptTxJ1939 decodes PGN 65265 replies as speed and 61444
     * replies as engine on or off. They are fields so that mCheckTamper can remove and re-add the
     * same objects when their data goes stale.
     */
    private final EldCommandSetFilterJ1939 mSpeedMessage = new EldCommandSetFilterJ1939((byte) 0x00, 65265L, null);
    private final EldCommandSetFilterJ1939 mEngineHoursFilterMessage = new EldCommandSetFilterJ1939((byte) 0x00, 65253L, null);
    private final EldCommandSetFilterDistanceJ1939 mDistanceMessage = new EldCommandSetFilterDistanceJ1939((byte) 0x00, null);
    private final EldCommandSetFilterJ1939 mEngineMessage = new EldCommandSetFilterJ1939((byte) 0x00, 61444L, null);
    private final EldCommandSetFilterDistanceHighJ1939 mHighDistanceMessage = new EldCommandSetFilterDistanceHighJ1939((byte) 0x00, null);
    private final EldCommandSetFilterVINJ1939 mVinFilterMessage = new EldCommandSetFilterVINJ1939((byte) 0x00, null);
    private final EldCommandBroadcastVINRequestJ1939 mVinMessage = new EldCommandBroadcastVINRequestJ1939((byte) 0x00, null);
    private EldCommand mEngineHoursRequestMessage = new EldCommandBroadcastEngineHoursRequestJ1939((byte) 0x00, null, true);

    /**
     * The same request set as above, sent on port 1. mCheckTamper refreshes both ports from the
     * same timestamps.
     */
    private final EldCommandSetFilterJ1939 mSpeedMessagePort1 = new EldCommandSetFilterJ1939((byte) 0x01, 65265L, null);
    private final EldCommandSetFilterJ1939 mEngineHoursFilterMessagePort1 = new EldCommandSetFilterJ1939((byte) 0x01, 65253L, null);
    private final EldCommandSetFilterDistanceJ1939 mDistanceMessagePort1 = new EldCommandSetFilterDistanceJ1939((byte) 0x01, null);
    private final EldCommandSetFilterJ1939 mEngineMessagePort1 = new EldCommandSetFilterJ1939((byte) 0x01, 61444L, null);
    private final EldCommandSetFilterDistanceHighJ1939 mHighDistanceMessagePort1 = new EldCommandSetFilterDistanceHighJ1939((byte) 0x01, null);
    private final EldCommandSetFilterVINJ1939 mVinFilterMessagePort1 = new EldCommandSetFilterVINJ1939((byte) 0x01, null);
    private final EldCommandBroadcastVINRequestJ1939 mVinMessagePort1 = new EldCommandBroadcastVINRequestJ1939((byte) 0x01, null);
    private EldCommand mEngineHoursRequestMessagePort1 = new EldCommandBroadcastEngineHoursRequestJ1939((byte) 0x01, null, true);

    /**
     * J1587 requests, queued at the end of initJ1939Requests. Their replies reach the handlers set
     * up in setUpJ1587Handlers.
     */
    private final EldCommandSetFilterVINJ1587 mVin1587FilterMessage = new EldCommandSetFilterVINJ1587(null);
    private final EldCommandBroadcastVINRequestJ1587 mVin1587Message = new EldCommandBroadcastVINRequestJ1587(null);
    private final EldCommandBroadcastRPMRequestJ1587 mRPM1587Message = new EldCommandBroadcastRPMRequestJ1587(null);
    private final EldCommandBroadcastEngineHoursRequestJ1587 mEngineHoursJ1587Message = new EldCommandBroadcastEngineHoursRequestJ1587(null);
    private final EldCommandBroadcastSpeedRequestJ1587 mSpeedJ1587Message = new EldCommandBroadcastSpeedRequestJ1587(null);
    private final EldCommandBroadcastDistanceRequestJ1587 mDistanceJ1587Message = new EldCommandBroadcastDistanceRequestJ1587(null);

    /**
     * The most recent digital-odometer write from sendDigitalOdometerRequest. It is kept so that a
     * pending copy can be removed before a newer value is queued.
     */
    EldSetDigitalOdometerRequest mDigitalOdometerRequest = null;
    private final EldLoginCommandRequest mEldLoginCommandRequest = new EldLoginCommandRequest();
    private final EldLogoutCommandRequest mEldLogoutCommandRequest = new EldLogoutCommandRequest();
    /**
     * OBD2 mode only, and static. It stays false until an 0x2E reply is at least
     * mLastOdometerValue; while false, each getRequestsGroup run writes the baseline instead of
     * reading the odometer.
     */
    private static boolean mIsDigitalOdometerSet;

    /**
     * Maps a service and characteristic UUID pair to the Handler that receives its notifications.
     * onDescriptorRead fills it when a notification is enabled, and onCharacteristicChanged reads
     * it.
     */
    private CharacteristicHandlersContainer mNotificationHandlers = new CharacteristicHandlersContainer();
    private BluetoothGatt mBluetoothGatt;

    /**
     * GATT client opened by enableGeoMetrics. mGattCallback needs it non-null to treat
     * STATE_CONNECTED as a connection, and enableNotification throws when it is null.
     */
    private BluetoothGatt mGattClient = null;
    /**
     * When true, the record-count request is never queued, so the controller path does not start
     * an unidentified sync.
     */
    private boolean mIsAOBRD = false;

    // -----Geometris Unidentified Indriver Log start------
    private EldCommand mRecordsCountRequest = new EldCommandRequestRecordCount();
    /**
     * Batch-fetch and discard commands for the controller's unidentified sync. They are fields so
     * that mCheckTamper can re-queue the same objects while a sync stalls.
     */
    private EldCommand mEldBatchRequest = new EldCommandBatchRequest();
    private EldCommand mEldCommandDiscardRecord = new EldCommandRecordDiscard();
    private GeometrisManager mGeometrisManager;
    //-----Geometris Unidentified Indriver Log end------
    /**
     * Reconnect rate for Bluetooth connection
     */
    private long mReconnectRate = 60000;

    /**
     * Written from channel callbacks, GATT callbacks, scheduler threads and TrackerService
     * callbacks. The Connected and Tampered transitions take the instance lock so the tamper check
     * and message recovery do not interleave.
     */
    private volatile ConnectionState mConnectionState = ConnectionState.Disconnected;
    /**
     * Start of the odometer source-collection window. initJ1939Requests sets it while no protocol
     * is chosen, and startDigitalOdometerCheckThread measures 32 s from it.
     */
    private Long mConnectedTime = null;
    /**
     * Sources seen for J1587, J1939 high-resolution and J1939 low-resolution distance during the
     * window, plus the source chosen from each list by findSourceToUse.
     */
    private ArrayList<Byte> mReceived1708Sources = new ArrayList<>();
    private Byte mUsing1708Source = null;
    private ArrayList<Byte> mReceivedHighSources = new ArrayList<>();
    private Byte mUsingHighSource = null;
    private ArrayList<Byte> mReceivedLowSources = new ArrayList<>();
    private Byte mUsingLowSource = null;
    /**
     * Set by sendDigitalOdometerRequest. Once true, all bus distance handlers return at once and
     * mCheckTamper grades the odometer without re-queuing distance filters.
     */
    private boolean mIsUsingDigitalOdometer = false;

    /**
     * Last J1587 distance time. It is stamped for every J1587 reading, even ones that are dropped,
     * and drives re-queuing of the J1587 distance request.
     */
    private long mLastOdometer1587Time;

    /**
     * True between the first historic TrackerService event and the report of those records.
     */
    private boolean mUnidentifiedStarted = false;
    /**
     * Once true, further TrackerService events stop asking for the override odometer. enableAtlas
     * clears it on each successful connect call, so every new connection asks again.
     */
    private boolean mPT30OdoOffsetCheckDone = false;
    private double mPT30Odometer = 0.0d;

    /**
     * Null until setSimmaProtocol picks one from the collected sources; enableOBD2 forces OBD2. It
     * decides which odometer requests mCheckTamper refreshes and which distance readings are
     * reported.
     */
    private SimmaProtocol mSelectedSimmaProtocol = null;

    /**
     * No connection is opened here. The caller must then call one of enable, enableOBD2,
     * enableGeoMetrics, enableIosix or enableAtlas. The constructor passes this instance to
     * GeometrisManager as its observer.
     */
    public EldApplication(Application context, String macAddress, EldData callback, EldChannelType type, boolean isAobrd, Long truckId,
                          HMACAuthenticator hmacAuthenticator ) {
        mContext = context;
        mBleDeviceAddress = macAddress;
        mCallback = callback;
        mChannelType = type;
        mIsAOBRD = isAobrd;
        mTruckId = truckId;
        mGManager = new GeometrisManager(mCallback,this, this);
        // A single seed command object is built so that the isExist check in enableHMACSecurity
        // can tell when this request is already queued.
        eldCommandRequestHMACSeed = new EldCommandRequestHMACSeed((byte) 0x6E, null);
        this.hmacAuthenticator = hmacAuthenticator;
        mUnidentifiedStarted = false;
    }

    /**
     * Blocks the calling thread. onConnectionStateChange uses it on the GATT callback thread
     * before starting service discovery. An interrupt ends the sleep early and is only printed.
     */
    private void delay(long millis){
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setmLastMessageTime(long mLastMessageTime) {
        this.mLastMessageTime = mLastMessageTime;
    }

    public void setmLastEngineTime(long mLastEngineTime) {
        this.mLastEngineTime = mLastEngineTime;
    }

    public void setmLastSpeedTime(long mLastSpeedTime) {
        this.mLastSpeedTime = mLastSpeedTime;
    }

    public void setmLastOdometerTime(long mLastOdometerTime) {
        this.mLastOdometerTime = mLastOdometerTime;
    }

    public void setmLastEngineHoursTime(long mLastEngineHoursTime) {
        this.mLastEngineHoursTime = mLastEngineHoursTime;
    }

    /**
     * Sends the records collected so far, with the partial flag true, while a batch sync is
     * running. mRecordsCount is tested first, so while it is still -1 the possibly unset
     * mBatchData is never read.
     */
    public void syncUnIdentifiedDataIfAny() {
        if (mRecordsCount > 0 && mBatchData.size() > 0 && uniIdentifiedCurrentState == UnIdentifiedProcessStates.BATCH_PROCESSING) {
            mCallback.onUnIdentifiedLogCompleted(mBatchData, mBatchData.size(), true);
        }

    }

    /**
     * Queues the logout command. It needs mQueue, so it only works between enable or enableOBD2
     * and disable.
     */
    public void addLogoutCommandToQueue() {
        mQueue.addMessage(mEldLogoutCommandRequest);
    }

    private static BluetoothGatt bluetoothGatt;

    public static BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public static void closeBluetoothGatt() {
        bluetoothGatt = null;
    }

    private boolean mDisableReconnection = false;

    /**
     * Set on each parsed record. mCheckTamper re-queues the batch request when more than 30 s pass
     * without a record while the state is BATCH_PROCESSING.
     */
    public long mLastUnIdentifiedBatchRecievedTime = 0;

    /**
     * -1 until a count arrives from EldHandlerRecCount or onReceivedUDCount. It is the total for
     * progress and the completion tests; a count of zero or less starts no controller sync.
     */
    private int mRecordsCount = -1;

    /**
     * Counts consecutive waits and retries on the controller and GATT-listener paths. The tampered
     * dialog fires on the 1st and 10th; onConnect and onConnected reset it.
     */
    private int mRetryCount;

    /**
     * Runs on each transition to Connected, so a reconnected device repeats the seed exchange.
     * Clearing the queue drops commands meant for the previous link.
     */
    private void resetHMACParams() {
        mHMACUnlocked = false;
        mHMACSent = false;
        mQueue.clear();
    }

    /**
     * Empties all three source lists so that a new collection window counts only readings from the
     * current connection.
     */
    private void clearReceivedSourceValues() {
        if (!mReceived1708Sources.isEmpty()) {
            mReceived1708Sources.clear();
        }

        if (!mReceivedHighSources.isEmpty()) {
            mReceivedHighSources.clear();
        }

        if (!mReceivedLowSources.isEmpty()) {
            mReceivedLowSources.clear();
        }
    }

    /**
     * Gives bus odometer messages a short margin past the 30 s window. If the device is still
     * connected after that, with no protocol and no source of any kind, the app is asked for a
     * digital odometer value.
     */
    private void startDigitalOdometerCheckThread() {
        EldAppWaitThread waitThread = new EldAppWaitThread(new WaitCompleteListener() {
            @Override
            public void onWaitComplete() {
                // The elapsed-time test skips the request when initJ1939Requests restarted the
                // window during the wait. For example, if the window reset 10 s ago, elapsed is
                // under 32 000 ms and nothing is sent.
                if ((System.currentTimeMillis() - mConnectedTime >= 32000) && mConnectionState == ConnectionState.Connected && mSelectedSimmaProtocol == null
                        && mReceivedHighSources.isEmpty() && mReceivedLowSources.isEmpty() && mReceived1708Sources.isEmpty()) {
                    requestDigitalOdometer();
                }
            }
        }, 32000);
        waitThread.start();
    }

    /**
     * Reconnect attempts since the last GATT STATE_CONNECTED. GattReconnectTimer schedules only
     * while it is at most 10, so 11 waits at most run between successful connections.
     */
    private int mGeometrisRetryCount;
    private EldAppWaitThread mGeometrisReconnectThread;
    private BluetoothDevice mDeviceToConnect = null;


    /**
     * Callback for the client opened by enableGeoMetrics. Reads, writes and descriptor results are
     * matched to GeometrisManager's current request and passed to its Handler with fixed message
     * codes, and then processQueue starts the next request.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // mGeometrisManager stays null until the first state change. onSyncCompleted and the
            // disconnect branches below check it for null.
            mGeometrisManager = mGManager;
            // Only the Connected notification is sent here. mConnectionState becomes Connected in
            // onServicesDiscovered, so the tamper check and pending reconnect waits still see the
            // link as down until discovery succeeds.
            if (newState == BluetoothProfile.STATE_CONNECTED && mGattClient != null) {
                ConnectionLog.d("CONNECTION", "Connected with Geometris");
                mCallback.notifyNewState(ConnectionState.Connected);
                mLastMessageTime = System.currentTimeMillis();
                // Pauses 700 ms on the callback thread before discovery begins. The retry count is
                // then reset.
                delay(700);
                mGattClient.discoverServices();
                mGeometrisRetryCount = 0;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                GattHelper.refreshDeviceCache(mGattClient);
                if (gatt != null) {
                    ConnectionLog.d("CONNECTION", "Disconnected from BT DeviceName : " + gatt.getDevice().getName() + "  MAC: " + gatt.getDevice().getAddress());
                }
                ConnectionLog.d("CONNECTION", "Disconnected from Geometris");
                mCallback.notifyNewState(ConnectionState.Tampered);
                mConnectionState = ConnectionState.Disconnected;
                if (mGeometrisManager != null) {
                    mGeometrisManager.isUDCountAvailiable = false;
                }
                disconnect();
                GattReconnectTimer("Geometris");

            } else if (newState == 133) {
                mCallback.notifyNewState(ConnectionState.Tampered);
                mConnectionState = ConnectionState.Disconnected;
                if (mGeometrisManager != null) {
                    mGeometrisManager.isUDCountAvailiable = false;
                }
                ConnectionLog.d("CONNECTION", "Geometris Stat:" + status);
                disconnect();
                GattReconnectTimer("Geometris");
            } else {
                ConnectionLog.d("CONNECTION", "Geometris Stat:" + status);
            }
        }


        // Once services are found, the link counts as Connected. If the unidentified-log
        // characteristic exists, a fresh batch list is made and a write starts that sync.
        // Otherwise notifications for the measurement characteristic are requested, and
        // onDescriptorRead finishes that request.
        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            ConnectionLog.d("CONNECTION", "Geometris service discovered");
            if (gatt != null && gatt.getDevice() != null) {
                ConnectionLog.d("CONNECTION", "Connected to DeviceName : " + gatt.getDevice().getName() + "  MAC: " + gatt.getDevice().getAddress());
            }
            GeometrisManager manager = mGManager;
            manager.initGeometricsData();
            mConnectionState = ConnectionState.Connected;

            if (manager.isCharacterisiticExists(GeometrisManager.CharacteristicUuids.OBD_SERVICE.getUuid(), GeometrisManager.CharacteristicUuids.OBD_WQ_DATA_POINT.getUuid())) {
                ConnectionLog.d("CONNECTION", "UD Logs service found.");
                mBatchData = new ArrayList<>();
                // The write is sent with request id 3 and its result goes to mGeometrisDataHandler
                // through onCharacteristicWrite. The batch list is created first so that records
                // parsed from this sync have a list to join.
                manager.writeCharacteristicValue(3, GeometrisManager.CharacteristicUuids.OBD_SERVICE.getUuid(),
                        GeometrisManager.CharacteristicUuids.OBD_WQ_DATA_POINT.getUuid(), new byte[]{
                                0x01, 0x02}, manager.mGeometrisDataHandler);
            } else {
                ConnectionLog.d("CONNECTION", "Requesting regular driving events");

                // The value's first byte is nonzero, which onDescriptorRead reads as enable
                // notifications. A zero first byte would remove the handler instead.
                manager.requestCharacteristicNotification(2, GeometrisManager.CharacteristicUuids.OBD_SERVICE.getUuid(),
                        GeometrisManager.CharacteristicUuids.OBD_MEASUREMENT.getUuid(), manager.mGeometrisDataHandler,
                        new byte[]{0x01});
            }

        }

        // Only acts when the current request is a characteristic read; any other result leaves the
        // queue as it is. Success sends message 3 with the value and ids, failure sends message 5,
        // and either way the next request is started.
        @Override
        // Result of a characteristic read operation
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
            GeometrisManager manager = mGManager;
            GeometrisRequest curRequest = manager.getCurrentRequest();
            if (curRequest.type == GeometrisRequest.RequestType.READ_CHARACTERISTIC) {
                if (curRequest.notifyHandler != null) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Bundle b = new Bundle();
                        Message msg = Message.obtain(curRequest.notifyHandler, 3);
                        b.putByteArray("float_value", characteristic.getValue());
                        b.putParcelable("SERVUUID", new ParcelUuid(characteristic.getService().getUuid()));
                        b.putInt("CLIENTREQUESTID", curRequest.requestId);
                        msg.setData(b);
                        msg.sendToTarget();
                    } else {
                        manager.sendMessage(curRequest.notifyHandler, curRequest.requestId, 5);
                    }
                }
                manager.processQueue();
            }
        }

        // Same pattern as the read callback for a characteristic write: success sends message 11
        // with the value, service and characteristic UUIDs, failure sends 5, then the queue moves
        // on.
        @Override
        // Result of a characteristic write operation
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            GeometrisManager manager = mGManager;
            GeometrisRequest curRequest = manager.getCurrentRequest();
            if (curRequest.type == GeometrisRequest.RequestType.WRITE_CHARACTERISTIC) {
                if (curRequest.notifyHandler != null) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Bundle b = new Bundle();
                        Message msg = Message.obtain(curRequest.notifyHandler, 11);
                        b.putByteArray("CVALUE", characteristic.getValue());
                        b.putParcelable("SERVUUID", new ParcelUuid(characteristic.getService().getUuid()));
                        b.putParcelable("CHARUUID", new ParcelUuid(characteristic.getUuid()));
                        b.putInt("CLIENTREQUESTID", curRequest.requestId);
                        msg.setData(b);
                        msg.sendToTarget();
                    } else {
                        manager.sendMessage(curRequest.notifyHandler, curRequest.requestId, 5);
                    }
                }
                manager.processQueue();
            }
        }

        // Notifications go only to a Handler registered for that exact service and characteristic
        // pair; others are dropped. Each one arrives as message 3 carrying the value and both
        // UUIDs.
        @Override
        // Characteristic notification
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            Log.i("", "Characteristics changed");
            Handler notificationHandler = mNotificationHandlers.getHandler(characteristic.getService().getUuid(),
                    characteristic.getUuid());
            if (notificationHandler != null) {

                Bundle b = new Bundle();
                Message msg = Message.obtain(notificationHandler, 3);
                b.putByteArray("CVALUE", characteristic.getValue());
                b.putParcelable("SERVUUID", new ParcelUuid(characteristic.getService().getUuid()));
                b.putParcelable("CHARUUID", new ParcelUuid(characteristic.getUuid()));
                msg.setData(b);
                msg.sendToTarget();
            }
        }

        // Part of the notification setup. The first value byte selects enable or disable. On a
        // failed read with enable, the error goes out and the handler is removed.
        @Override
        // Result of a descriptor read operation
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                     int status) {
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            GeometrisManager manager = mGManager;
            GeometrisRequest currentRequest = manager.getCurrentRequest();
            if (currentRequest.type == GeometrisRequest.RequestType.CHARACTERISTIC_NOTIFICATION) {
                if (currentRequest.value[0] != 0) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        manager.sendMessage(currentRequest.notifyHandler, currentRequest.requestId, 5);
                        mNotificationHandlers.removeHandler(
                                characteristic.getService().getUuid(),
                                characteristic.getUuid());
                    }
                }
                // The handler is added or removed before the descriptor write begins, so a
                // notification that arrives right after the write already finds its Handler.
                BluetoothGattCharacteristic pendingCharacteristic = manager.getPendingCharacteristic();
                // Make sure the characteristic is in sync with the current
                // client request
                if (characteristic.getService().getUuid().compareTo(pendingCharacteristic.getService().getUuid()) == 0
                        && characteristic.getUuid().compareTo(pendingCharacteristic.getUuid()) == 0) {
                    if (currentRequest.value[0] == 0x00) {
                        mNotificationHandlers.removeHandler(
                                characteristic.getService().getUuid(),
                                characteristic.getUuid());
                    } else {

                        mNotificationHandlers.addHandler(
                                characteristic.getService().getUuid(),
                                characteristic.getUuid(),
                                currentRequest.notifyHandler);

                    }
                    boolean newState = (currentRequest.value[0] != 0) ? true : false;
                    // If the write cannot start, the registration is undone. This branch does not
                    // call processQueue; onDescriptorWrite moves the queue on once the started
                    // write completes.
                    if (!enableNotification(newState, characteristic)) {
                        manager.sendMessage(currentRequest.notifyHandler, currentRequest.requestId, 5);
                        if (currentRequest.value[0] != 0) {
                            mNotificationHandlers.removeHandler(
                                    characteristic.getService().getUuid(),
                                    characteristic.getUuid());
                        }
                    }
                }
            } else if (currentRequest.type == GeometrisRequest.RequestType.READ_DESCRIPTOR) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Bundle b = new Bundle();
                    Message msg = Message.obtain(currentRequest.notifyHandler, 10);
                    b.putByteArray("CVALUE", characteristic.getValue());
                    b.putParcelable("SERVUUID", new ParcelUuid(characteristic.getService().getUuid()));
                    b.putParcelable("CHARUUID", new ParcelUuid(characteristic.getUuid()));
                    b.putParcelable("DESCUUID", new ParcelUuid(descriptor.getUuid()));
                    b.putInt("CLIENTREQUESTID", currentRequest.requestId);
                    msg.setData(b);
                    msg.sendToTarget();
                } else {
                    manager.sendMessage(currentRequest.notifyHandler, currentRequest.requestId, 5);
                }
                manager.processQueue();
            }

        }

        // Moves the queue on after every descriptor write, whatever the request type. A failed
        // write during notification setup also removes the handler added in onDescriptorRead.
        @Override
        // Result of a descriptor write operation
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            GeometrisManager manager = mGManager;
            GeometrisRequest curRequest = manager.getCurrentRequest();
            if (curRequest.type == GeometrisRequest.RequestType.CHARACTERISTIC_NOTIFICATION) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    manager.sendMessage(curRequest.notifyHandler, curRequest.requestId, 5);
                    mNotificationHandlers.removeHandler(
                            characteristic.getService().getUuid(), characteristic
                                    .getUuid());
                }
            } else if (curRequest.type == GeometrisRequest.RequestType.WRITE_DESCRIPTOR) {

            }
            manager.processQueue();
        }

    };

    /**
     * Turns notifications on or off for a characteristic in three steps: set local notification,
     * find the CCC descriptor, write its value. It returns false at the first step that fails.
     * True only means the write started; its result arrives in onDescriptorWrite.
     */
    private boolean enableNotification(boolean enable, BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = mGattClient;
        if (gatt == null) {
            throw new NullPointerException("GATT client not initialised.");
        }

        if (!gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }

        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(GeometrisManager.CharacteristicUuids.CCC.value);
        if (clientConfig == null) {
            return false;
        }

        if (enable) {
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        return gatt.writeDescriptor(clientConfig);
    }

    /**
     * The tamper check for the controller path, run by the scheduler every DELAY seconds. It runs
     * the stale-link test, keeps the unidentified sync moving, grades every parameter, re-queues
     * the requests for stale data, and then sends if the queue is idle.
     */
    private Runnable mCheckTamper = new Runnable() {
        @Override
        public void run() {
            // Only a Connected link becomes Tampered. The controller's catch-all handler sets it
            // back to Connected on the next message.
            if (System.currentTimeMillis() - mLastMessageTime > MAX_DELAY) {
                synchronized (EldApplication.this) {
                    if (mConnectionState == ConnectionState.Connected) {
                        mConnectionState = ConnectionState.Tampered;
                        if (mCallback != null) {
                            mCallback.notifyNewState(mConnectionState);
                        }
                    }
                }
            }
            if (mConnectionState == ConnectionState.Connected) {
                // While no record count has arrived, the count request is removed and added again
                // on every pass, which keeps a single copy queued until EldHandlerRecCount changes
                // the state.
                if ((uniIdentifiedCurrentState == UnIdentifiedProcessStates.REQ_COUNT && !mIsAOBRD))
                {

                    mQueue.removeMessage(mRecordsCountRequest);
                    mQueue.addMessage(mRecordsCountRequest);
                }

                // During a batch sync with no record for 30 s, the batch request is sent again.
                // For example, with the last record 31 s ago a new fetch is queued.
                if (uniIdentifiedCurrentState == UnIdentifiedProcessStates.BATCH_PROCESSING && System.currentTimeMillis() - mLastUnIdentifiedBatchRecievedTime > 30000) {
                    mQueue.removeMessage(mEldBatchRequest);
                    mQueue.addMessage(mEldBatchRequest);
                }
                initLastMessageTime();
                // With no protocol yet, or with either J1939 resolution chosen, all four distance
                // filters are refreshed from the one odometer timestamp. Once it is 120 s old, all
                // four are re-queued together.
                if (mSelectedSimmaProtocol == null || mSelectedSimmaProtocol == SimmaProtocol.J1903_HIGH || mSelectedSimmaProtocol == SimmaProtocol.J1903_LOW) {
                    if(!mIsUsingDigitalOdometer) {
                        processTimeAndMessage(mLastOdometerTime, mHighDistanceMessage, ParamType.ODOMETER);
                        processTimeAndMessage(mLastOdometerTime, mDistanceMessage, ParamType.ODOMETER);
                        processTimeAndMessage(mLastOdometerTime, mHighDistanceMessagePort1, ParamType.ODOMETER);
                        processTimeAndMessage(mLastOdometerTime, mDistanceMessagePort1, ParamType.ODOMETER);
                    }
                }
                // OBD2 and the digital odometer have no filter here to re-queue, so the odometer
                // is only graded.
                if ((mSelectedSimmaProtocol != null && mSelectedSimmaProtocol == SimmaProtocol.OBD2) || mIsUsingDigitalOdometer) {
                    processTimeAndMessageForObd(mLastOdometerTime, ParamType.ODOMETER);
                }
                // Engine, speed and engine-hours requests on both J1939 ports and on J1587 share
                // the same three timestamps, so a reading from any of them keeps all of its
                // requests fresh.
                processTimeAndMessage(mLastEngineTime, mEngineMessage, ParamType.ENGINE);
                processTimeAndMessage(mLastSpeedTime, mSpeedMessage, ParamType.SPEED);
                processTimeAndMessage(mLastEngineHoursTime, mEngineHoursFilterMessage, ParamType.ENGINE_HOURS);
                processTimeAndMessage(mLastEngineTime, mEngineMessagePort1, ParamType.ENGINE);
                processTimeAndMessage(mLastSpeedTime, mSpeedMessagePort1, ParamType.SPEED);
                processTimeAndMessage(mLastEngineHoursTime, mEngineHoursFilterMessagePort1, ParamType.ENGINE_HOURS);

                // The J1587 distance request is refreshed only until a different protocol is
                // chosen, and never while the digital odometer is in use.
                if ((mSelectedSimmaProtocol == null || mSelectedSimmaProtocol == SimmaProtocol.J1708) && !mIsUsingDigitalOdometer ) {
                    processTimeAndMessage(mLastOdometer1587Time, mDistanceJ1587Message, ParamType.ODOMETER);
                }
                processTimeAndMessage(mLastEngineTime, mRPM1587Message, ParamType.ENGINE);
                processTimeAndMessage(mLastSpeedTime, mSpeedJ1587Message, ParamType.SPEED);
                processTimeAndMessage(mLastEngineHoursTime, mEngineHoursJ1587Message, ParamType.ENGINE_HOURS);

                // Sends only when the queue has nothing in flight, so the requests added above
                // wait for the current exchange to finish.
                mQueue.sendIfIdle();
            }
        }
    };


    /**
     * Replaces every zero timestamp with the current time. On the first tick after a connect, all
     * parameters therefore start out good and only turn to warning after 30 s without data.
     */
    private void initLastMessageTime() {
        if (mLastEngineTime == 0) {
            mLastEngineTime = System.currentTimeMillis();
        }
        if (mLastSpeedTime == 0) {
            mLastSpeedTime = System.currentTimeMillis();
        }
        if (mLastOdometerTime == 0) {
            mLastOdometerTime = System.currentTimeMillis();
        }
        if (mLastEngineHoursTime == 0) {
            mLastEngineHoursTime = System.currentTimeMillis();
        }
        if (mUnIdentifiedStartTime == 0) {
            mUnIdentifiedStartTime = System.currentTimeMillis();
        }
        if (mLastOdometer1587Time == 0) {
            mLastOdometer1587Time = System.currentTimeMillis();
        }
    }

    public void setLogger(EldLogger logger) {
        mLogger = logger;
    }

    /**
     * Channel callbacks from the EldController path. onConnect acts only on a real transition to
     * Connected; repeated calls while connected do nothing.
     */
    private EldStatusListener mStatusCallback = new EldStatusListener() {

        @Override
        public void onConnect() {
            synchronized (EldApplication.this) {
                if (mConnectionState != ConnectionState.Connected) {
                    initLastMessageTime();
                    mConnectionState = ConnectionState.Connected;
                    if (mCallback != null) {
                        mCallback.notifyNewState(mConnectionState);
                    }
                    resetHMACParams();
                    mQueue.send();
                    mRetryCount = 0;

                }
            }
        }

        // The channel is waiting to reconnect. The link becomes Tampered and the tampered dialog
        // fires only on the 1st and 10th wait since the last connect.
        @Override
        public void onWaiting() {
            mConnectionState = ConnectionState.Tampered;
            mRetryCount++;
            if (mCallback != null) {
                mCallback.notifyNewState(mConnectionState);
                switch (mRetryCount) {
                    case 1:
                        mCallback.triggerTamperedDialog(mRetryCount);
                        break;

                    case 10:
                        mCallback.triggerTamperedDialog(mRetryCount);
                        break;
                }
            }
        }

        // Passes the channel's found event, with whether it came from a tamper, straight to the
        // callback.
        @Override
        public void onFound(boolean originTamper) {
            if (mCallback != null) {
                mCallback.notifyFoundState(originTamper);
            }
        }
    };

    /**
     * Listener for the links built on GattServices and IosixConnectivityManager. The hardwareType
     * argument selects which handler gets each GATT event.
     */
    private GattServiceListener mGattConnectionListener = new GattServiceListener() {
        @Override
        public void onConnecting() {
            mConnectionState = ConnectionState.Connecting;
            if (mCallback != null) {
                mCallback.notifyNewState(mConnectionState);
            }
        }

        // Marks the link Connected and refreshes mLastMessageTime under the lock, so the next
        // tamper check does not see it as stale at once.
        @Override
        public void onConnected() {
            synchronized (EldApplication.this) {
                mLastMessageTime = System.currentTimeMillis();
                mConnectionState = ConnectionState.Connected;
                mRetryCount = 0;
                ConnectionInfo.getConnectionInfo().setmIsBluetoothConnected(true);
                if (mCallback != null) {
                    mCallback.notifyNewState(mConnectionState);
                }
            }
        }

        @Override
        public void onDisconnect() {
            mConnectionState = ConnectionState.Disconnected;
            if (mCallback != null) {
                mCallback.notifyNewState(mConnectionState);
            }
        }

        // Closes the failed client, opens a new one at the same address with a new GattServices,
        // and refreshes its cache. mGattServices is replaced only if it was already set; the
        // tampered dialog fires on the 1st and 10th retry.
        @Override
        public void onRetry(BluetoothGatt gatt, String hardwareType) {
            mRetryCount++;
            mConnectionState = ConnectionState.Connecting;
            gatt.close();
            if (mCallback != null) {
                mCallback.notifyNewState(mConnectionState);
            }
            if (mGattServices != null) {
                mGattServices = new GattServices(mGattConnectionListener, hardwareType);
            }
            mBluetoothGatt = GattHelper.obtainGattServer(mContext, mBleDeviceAddress, new GattServices(mGattConnectionListener, hardwareType));
            GattHelper.refreshDeviceCache(mBluetoothGatt);
            if (mCallback != null) {
                switch (mRetryCount) {
                    case 1:
                        mCallback.triggerTamperedDialog(mRetryCount);
                        break;

                    case 10:
                        mCallback.triggerTamperedDialog(mRetryCount);
                        break;
                }
            }
        }

        // Only the hardware type handled by mIosixServiceManager acts here; any other type is only
        // logged.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status, String hardwareType) {
            Log.i("IOSIX_TAG", "Hardware type --->" + hardwareType);
            if (gatt != null && gatt.getDevice() != null) {
                ConnectionLog.d("CONNECTION", "Connected to DeviceName : " + gatt.getDevice().getName() + "  MAC: " + gatt.getDevice().getAddress());
            }
            switch (hardwareType) {
                case "IOSIX":
                    mIosixServiceManager.retrieveServices(gatt);
                    ConnectionLog.d("IOSIX_TAG", "onServicesDiscovered");
                    break;
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, String hardwareType) {
            Log.v("CALAMP", "onCharacteristicRead()");
            switch (hardwareType) {
                case "": {
                }
                break;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, String hardwareType) {
            switch (hardwareType) {
                case "": {
                    Log.v("CALAMP", "onCharacteristicWrite()" + BtSmartUuid.getCharacteristicName(characteristic.getUuid().toString()) + characteristic.getUuid());

                    if (characteristic.getUuid() == BtSmartUuid.CALAMP_SPP_TX_DATA_UUID.getUuid()) {
                        // process next
                        Log.v("CALAMP", "characterstic write completed. Process next item");
                    }
                }
                break;
            }
        }

        // For the mIosixServiceManager hardware type, raw notification bytes go to
        // processASCIIData.
        @Override
        /*Characteristic Changed*/
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String hardwareType) {
            switch (hardwareType) {
                case "IOSIX":
                    mIosixServiceManager.processASCIIData(characteristic.getValue());
                    break;
                case "": {

                }
                break;
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, String hardwareType) {
            Log.v("CALAMP", "onDescriptorRead()");

            switch (hardwareType) {
                case "": {
                }
                break;
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, String hardwareType) {
            Log.v("CALAMP", "onDescriptorWrite()" + BtSmartUuid.getCharacteristicName(descriptor.getCharacteristic().getUuid().toString()) + descriptor.getCharacteristic().getUuid());
            switch (hardwareType) {
                case "": {
                }
                break;
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status, String hardwareType) {
            Log.v("CALAMP", "onReliableWriteCompleted()");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status, String hardwareType) {
            Log.v("CALAMP", "onReadRemoteRssi() - " + rssi + " - " + BHelper.getSignalStrength(rssi));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status, String hardwareType) {
            Log.v("CALAMP", "");
        }

        @Override
        public void onRawData(String device, byte[] value) {

        }
    };

    /**
     * Only a Disconnected instance connects; other states return at once. Handlers are registered
     * before the queue is created because they refer to mQueue only when messages arrive.
     */
    public synchronized void enable() {
        ConnectionLog.v("CONNECTION", "Enabling new threads, connection states: " + mConnectionState);
        if (mConnectionState != ConnectionState.Disconnected) {
            return;
        }
        mConnectionState = ConnectionState.Connecting;
        if (mCallback != null) {
            mCallback.notifyNewState(mConnectionState);
        }

        // The channel type given to the constructor selects the transport. mStatusCallback must be
        // attached before open so the first connect event is received.
        EldChannel channel = EldChannelCreator.createChannel(mChannelType, mContext, mBleDeviceAddress);
        channel.setStatusCallback(mStatusCallback);

        mController = new EldController(channel);
        mController.setReconnectRate(mReconnectRate);
        mController.setLogger(mLogger);
        mController.open();

        setupHandlers();
        setUpJ1587Handlers();
        setUpHMACHandlers();
        // After the VIN filter on either bus is sent, the matching VIN broadcast request is
        // queued, so each request always follows its own filter.
        mQueue = new EldApplicationReliableQueue(mController, new EldApplicationReliableQueue.MessagesProcessing() {
            @Override
            public void onMessageSend(EldCommand message) {
                if (message == mVinFilterMessage) {
                    Log.d("", "add vin 1939 filter");
                    mQueue.addMessage(mVinMessage);
                }
                if (message == mVin1587FilterMessage) {
                    Log.d("", "add vin 1587 filter");
                    mQueue.addMessage(mVin1587Message);
                }
            }
        });

        // While the firmware version is still -1, this returns unless an earlier unlock set
        // mFiltersEnabled. Otherwise filters are queued later from the status handler or the
        // authenticator.
        initJ1939Requests();


    }

    /**
     * Any earlier scheduler is stopped first, so only one tamper check runs at a time. The
     * controller paths pass mCheckTamper; the GATT, IOSIX and TrackerService paths pass
     * mGattDeviceTamperedCheck.
     */
    private void startTamperCheckScheduler(Runnable toExecute) {
        shutdownTamperCheckScheduler();
        mScheduler = Executors.newSingleThreadScheduledExecutor();
        mScheduler.scheduleWithFixedDelay(toExecute, DELAY, DELAY, TimeUnit.SECONDS);
        Log.d("SCHEDULER", "new scheduler for tamper check");
    }

    /**
     * shutdown lets a check that is already running finish; it only stops new runs.
     */
    private void shutdownTamperCheckScheduler() {
        if (mScheduler != null && !mScheduler.isShutdown()) {
            mScheduler.shutdown();
            mScheduler = null;
            Log.d("SCHEDULER", "shut down scheduler for tamper check");
        }
    }

    /**
     * J1587 decoders. RPM reports engine on or off, and hours and velocity refresh their
     * timestamps. These callbacks, apart from VIN, call mCallback without a null check.
     */
    private void setUpJ1587Handlers() {
        mController.addHandler(new EldHandlerVin(new EldHandlerVin.Callback() {
            @Override
            public void onVIN(byte[] vin, byte source) {
                Log.d("", "" + new String(vin));
                if (mCallback != null) {
                    mCallback.onVIN(source, vin);
                    ConnectionLog.writeJ1587Log("" + new String(vin));

                }
            }
        }));

        mController.addHandler(new EldHandlerRPMJ1587(new EldHandlerRPMJ1587.Callback() {
            @Override
            public void onEngine(boolean onOff) {
                mCallback.onEngine(onOff);
                ConnectionLog.writeJ1587Log("Engine On-->"+onOff);
            }
        }));
        mController.addHandler(new EldHandlerEngineHoursJ1587(new EldHandlerEngineHoursJ1587.Callback() {
            @Override
            public void onEngineHours(double e) {
                mLastEngineHoursTime = System.currentTimeMillis();
                mCallback.onEngineHours(e);
                ConnectionLog.writeJ1587Log("Engine Hours-->"+e);
            }
        }));
        mController.addHandler(new EldHandlerVelocityJ1587(new EldHandlerVelocityJ1587.Callback() {
            @Override
            public void onVelocity(double velocity) {
                mLastSpeedTime = System.currentTimeMillis();
                mCallback.onVelocity(velocity);
                ConnectionLog.writeJ1587Log("Velocity-->"+velocity);
            }
        }));
        // J1587 distance follows the same rules as the J1939 handlers below. The difference is
        // that the timestamp is refreshed even for readings that are dropped, and the value is
        // converted from miles to km.
        mController.addHandler(new EldHandlerDistanceJ1587(new EldHandlerDistanceJ1587.Callback() {
            @Override
            public void onDistance(double miles, byte source) {
                if (mIsUsingDigitalOdometer) return;

                mLastOdometer1587Time = System.currentTimeMillis();
                ConnectionLog.d("CONNECTION_ODO", "Odometer1708-->" + miles + " Source-->" + source);
                // Until ODO_INITIAL_WAIT_TIME has passed since mConnectedTime, or while
                // mConnectedTime is null, readings only record their source in the else branch.
                if ((mConnectedTime != null && System.currentTimeMillis() - mConnectedTime > ODO_INITIAL_WAIT_TIME)) {

                    if (mConnectedTime == null) {
                        mConnectedTime = System.currentTimeMillis();
                        mReceived1708Sources.add(source);
                        return;
                    }

                    // J1708 wins only when no J1939 high source has been seen twice and no J1939
                    // low source has been seen at all.
                    if (mSelectedSimmaProtocol == null) {
                        mReceived1708Sources.add(source);
                        setSimmaProtocol();
                    }


                    if (mSelectedSimmaProtocol != SimmaProtocol.J1708) {
                        ConnectionLog.d("CONNECTION_ODO", "not using this J1708 value, using protocol is" + mSelectedSimmaProtocol.toString());
                        return;
                    }

                    // Readings from any source other than the chosen one are dropped, even under
                    // the chosen protocol.
                    if (source != mUsing1708Source) {
                        ConnectionLog.d("CONNECTION_ODO", "not using this J1939 low source:" + source + " using source is" + mUsing1708Source.toString());
                        return;
                    }

                    // For example, a reading of 100 miles is reported as 160.9344.
                    if (mCallback != null) {
                        mCallback.onOdometer(miles * MILES_TO_KM_CONSTANT);
                    } else {
                        ConnectionLog.writeJ1587Log("odometer : " + miles + "callback null");
                    }
                } else {
                    ConnectionLog.d("CONNECTION_ODO", "odo wait time not exceeded - received at 1708");
                    mReceived1708Sources.add(source);
                }
            }
        }));
    }

    /**
     * Registers, in order, the unidentified-sync handlers, J1939 distance, VIN, raw J1939 replies,
     * a catch-all stale-link handler, engine hours, location, status and the digital odometer.
     */
    private void setupHandlers() {
        setupUDHandlers();
        mController.addHandler(new EldHandlerDistance(new EldHandlerDistance.Callback() {
            @Override
            public void onDistance(long total, long trip, byte source) {
                if (mIsUsingDigitalOdometer) return;
                ConnectionLog.d("CONNECTION_ODO", "onDistance-->" + total + " Source-->" + source);
                // Totals at or above MAX_ODO_VALUE are dropped before the window test, so they
                // never count as a source.
                if (isInvalidOdometer(total)) {
                    ConnectionLog.d("CONNECTION_ODO", "Invalid odometer" + total + " Source-->" + source);
                    return;
                }
                // Until the window has passed, this only collects the source in the else branch.
                // Once it has passed and no protocol is chosen, this reading joins the low list
                // and setSimmaProtocol runs.
                if ((mConnectedTime != null && System.currentTimeMillis() - mConnectedTime > ODO_INITIAL_WAIT_TIME)) {

                    if (mConnectedTime == null) {
                        mConnectedTime = System.currentTimeMillis();
                        mReceivedLowSources.add(source);
                        return;
                    }

                    if (mSelectedSimmaProtocol == null) {
                        mReceivedLowSources.add(source);
                        setSimmaProtocol();
                    }


                    if (mSelectedSimmaProtocol != SimmaProtocol.J1903_LOW) {
                        ConnectionLog.d("CONNECTION_ODO", "not using this J1939 low value, using protocol is" + mSelectedSimmaProtocol.toString());
                        return;
                    }

                    if (source != mUsingLowSource) {
                        ConnectionLog.d("CONNECTION_ODO", "not using this J1939 low source:" + source + " using source is" + mUsingLowSource.toString());
                        return;
                    }

                    // The timestamp is refreshed only for the chosen source, so a bus that sends
                    // only unused distance still lets mCheckTamper re-queue the filters after 120
                    // s.
                    mLastOdometerTime = System.currentTimeMillis();
                    if (mCallback != null) {
                        Log.d("DIST", "distance = " + total + " : trip = " + trip);
                        // The product of the raw total and Resolution.DistancePerBitLow is passed
                        // on as is, without MILES_TO_KM_CONSTANT. The trip counter is scaled the
                        // same way for onOdometerRaw, which is told this is the low-resolution
                        // reading.
                        double miles = total * Resolution.DistancePerBitLow;
                        mCallback.onOdometer(miles);
                        mCallback.onOdometerRaw(miles, trip * Resolution.DistancePerBitLow, false);
                    } else {
                        ConnectionLog.i("CONNECTION_ODO", "distance : " + total + "callback null");
                    }

                } else {
                    ConnectionLog.d("CONNECTION_ODO", "odo wait time not exceeded - received at low");
                    mReceivedLowSources.add(source);
                }
            }

            // High-resolution distance follows the same window and source rules. J1903_HIGH is
            // picked only after two readings, so one high reading followed by a low reading picks
            // the low protocol instead.
            @Override
            public void onDistanceHigh(long total, long trip, byte source) {
                if (mIsUsingDigitalOdometer) return;
                ConnectionLog.d("CONNECTION_ODO", "onDistanceHigh" + total + " Source-->" + source);

                if (isInvalidOdometer(total)) {
                    ConnectionLog.d("CONNECTION_ODO", "Invalid odometer" + total + " Source-->" + source);
                    return;
                }
                if ((mConnectedTime != null && System.currentTimeMillis() - mConnectedTime > ODO_INITIAL_WAIT_TIME)) {

                    if (mConnectedTime == null) {
                        mConnectedTime = System.currentTimeMillis();
                        mReceivedHighSources.add(source);
                        return;
                    }

                    if (mSelectedSimmaProtocol == null) {
                        mReceivedHighSources.add(source);
                        setSimmaProtocol();
                    }

                    // Fewer than two high readings and no other source choose no protocol yet.
                    if (mSelectedSimmaProtocol != SimmaProtocol.J1903_HIGH) {
                        ConnectionLog.d("CONNECTION_ODO", "not using this J1939 high value, using protocol is" + mSelectedSimmaProtocol);
                        return;
                    }

                    if (source != mUsingHighSource) {
                        ConnectionLog.d("CONNECTION_ODO", "not using this J1939 low source:" + source + " using source is" + mUsingHighSource.toString());
                        return;
                    }

                    mLastOdometerTime = System.currentTimeMillis();
                    if (mCallback != null) {
                        Log.d("DIST", "distance high = " + total + " : trip = " + trip);
                        double miles = total * Resolution.DistancePerBitHigh;
                        mCallback.onOdometer(miles);
                        mCallback.onOdometerRaw(miles, trip * Resolution.DistancePerBitHigh, true);
                    } else {
                        ConnectionLog.i("CONNECTION_ODO", "distance : " + total + "callback null");
                    }
                } else {
                    ConnectionLog.d("CONNECTION_ODO", "odo wait time not exceeded = received at high");
                    mReceivedHighSources.add(source);
                }
            }
        }));
        // Forwards the J1939 VIN with the source byte it came from.
        mController.addHandler(new EldHandlerVin1939(new EldHandlerVin1939.Callback() {
            @Override
            public void onVIN(byte source, byte[] vin) {
                Log.d("", "" + new String(vin));
                if (mCallback != null) {
                    mCallback.onVIN(source, vin);
                }
            }
        }));


        // Raw J1939 replies. PGN 65265 refreshes the speed timestamp even when the value is
        // unavailable, and 61444 reports the engine as running when byte 3 or byte 4 is nonzero.
        mController.addHandler(new EldHandlerReceiptTxJ1939(new EldHandlerReceiptTxJ1939.Callback() {
            @Override
            public void onReceiptTxJ1939(byte prior, long pgn, byte da, byte sa, byte length, byte[] data) {
                if (pgn == 65265L) {
                    mLastSpeedTime = System.currentTimeMillis();
                    if (mCallback != null) {
                        // A word of 65535 is skipped, so the callback sees no speed for that reply
                        // while the speed timestamp stays fresh.
                        if (EldMessageUtils.bytesToWord(data[2], data[1]) != 65535) {
                            double speed = EldMessageUtils.bytesToWord(data[2], data[1]) * 1.0 * Resolution.VelocityPerBit;
                            mCallback.onVelocity(speed);
                            ConnectionLog.d("Speed J1939:", speed + "");
                        }

                    }
                }

                if (pgn == 61444L) {
                    if (mCallback != null) {
                        mCallback.onEngine(data[3] != 0x00 || data[4] != 0x00);
                    }
                }
            }
        }));
        // Accepts every message. Any traffic on the controller brings a Tampered link back to
        // Connected and refreshes mLastMessageTime; the lock is the same one mCheckTamper takes
        // for the opposite change.
        mController.addHandler(new EldHandler() {
            @Override
            public void handleMessage(EldMessage message) {
                synchronized (EldApplication.this) {
                    if (mConnectionState == ConnectionState.Tampered) {
                        mConnectionState = ConnectionState.Connected;
                        if (mCallback != null) {
                            mCallback.notifyNewState(mConnectionState);
                        }
                    }
                    mLastMessageTime = System.currentTimeMillis();
                }
            }

            @Override
            public boolean isMessageForHandler(EldMessage message) {
                return true;
            }
        });

        // Reports J1939 engine hours and refreshes the shared engine-hours timestamp, which also
        // keeps the J1587 hours request from being re-queued.
        mController.addHandler(new EldHandlerEngineHours(new EldHandlerEngineHours.Callback() {

            @Override
            public void onEngineHours(double e) {
                ConnectionLog.d("", "Engine Hours" + " J1939 = " + e);
                mLastEngineHoursTime = System.currentTimeMillis();
                if (mCallback != null) {
                    mCallback.onEngineHours(e);
                }
            }
        }));

        setupLocationHandler();

        // Payload bytes 13 and 14 hold the hardware and software versions. For example, at
        // software 0x3B no seed is requested and filters are queued. At 0x3D a seed is requested
        // and filters wait for mFiltersEnabled. At 0x40 the version is reported only after unlock
        // and this handler never queues filters.
        mController.addHandler(new EldHandlerStatus() {
            @Override
            public void onStatus(byte[] payload) {
                mHardwareVersion = payload[13] & 0xFF;
                mSoftwareVersion = payload[14] & 0xFF;
                // The Simma version goes to the callback only once HMAC is unlocked or when the
                // firmware is older than 0x3E.
                if (mHMACUnlocked || (mSoftwareVersion < 0x3E)) {
                    mCallback.onSimmaVersion(payload[13] & 0xFF, payload[14] & 0xFF);
                }
                // Called on every status. enableHMACSecurity ignores firmware below 0x3C,
                // exhausted retries, and an exchange already in progress.
                enableHMACSecurity(payload[14] & 0xFF);
                // mSelectedSimmaProtocol is OBD2 only after enableOBD2, so on this path the J1939
                // set is normally the one queued.
                if (!mInitiateSimmaRequests && mSoftwareVersion < 0x3E) {
                    if (mSelectedSimmaProtocol == SimmaProtocol.OBD2) {
                        initOBD2Requests();
                    } else {
                        initJ1939Requests();
                    }
                }
            }
        });

        setUpDigitalOdometerHandler();
    }

    /**
     * The raw digital odometer is scaled by 0.1 and then by MILES_TO_KM_CONSTANT. For example,
     * 123456 is logged as 12345.6 and reported as about 19868.32. The odometer timestamp is
     * refreshed even before reporting starts.
     */
    private void setUpDigitalOdometerHandler() {
        mController.addHandler(new EldHandlerDigitalOdometer() {
            @Override
            public void onDigitalOdometer(int odometer) {
                mLastOdometerTime = System.currentTimeMillis();
                // Values are reported only after removeFromQueueAfter5Sec has marked the write
                // complete, 5 s after it was sent.
                if(mDigitalOdometerState == DigitalOdometerStates.REQUEST_COMPLETED){
                    if (mCallback != null) {
                        mCallback.onOdometer(odometer * 0.1 * MILES_TO_KM_CONSTANT);
                    }
                }
                ConnectionLog.d("DIGITAL_ODO", "Digital odometer received: " + odometer*0.1);
            }
        });
    }

    private void setupLocationHandler() {
        mController.addHandler(new EldHandlerLocation() {

            @Override
            public void onLocation(double latitude, double longitude) {
                Log.d("","Location = " + latitude + "," + longitude);

                if (mCallback != null) {
                    mCallback.onLocation(latitude, longitude);
                }
            }
        });
    }

    /**
     * The controller's unidentified sync. A record count arrives, batches of records are fetched,
     * and a discard is queued after each batch. Progress is reported until
     * isUnidentifiedLogCompleted holds.
     */
    private void setupUDHandlers() {
        mController.addHandler(new EldHandlerBatchRecord() {
            @Override
            public void onParsedRecord(double latitude, double longitude, String date, String time, int odometer, int engineSpeed, int engineHours, int vehicleSpeed) {
                Log.v("CONNECTION UD", "onParsedRecord: " + latitude + "," + longitude + "," +
                        date + "," + time + "," + odometer + "," + engineSpeed + "," + engineHours + "," + vehicleSpeed);

                // Once the sync is complete, late records are ignored, so the reported list is not
                // added to after it has been sent.
                if(uniIdentifiedCurrentState == UnIdentifiedProcessStates.BATCH_PROCESS_COMPLETED)
                {
                    return;
                }

                EldBatchData eldBatchData = new EldBatchData(latitude,longitude,date,time,odometer,engineSpeed,engineHours,vehicleSpeed);
                mCallback.newBatchFound(eldBatchData);
                // mBatchData is created by onRecCount before the first batch request, so a record
                // arriving here during a sync has a list to join.
                mBatchData.add(eldBatchData);
                mLastUnIdentifiedBatchRecievedTime = System.currentTimeMillis();
            }

            // Called when a batch ends. A discard is always queued, including after completion.
            // Progress is an integer percentage: for example, 37 of 120 records gives 30.
            @Override
            public void onComplete() {
                Log.v("CONNECTION", "record Syncing: " + mBatchData.size() + "/" + mRecordsCount);
                if(uniIdentifiedCurrentState == UnIdentifiedProcessStates.BATCH_PROCESS_COMPLETED) {
                    mQueue.addMessage(mEldCommandDiscardRecord);
                    return;
                }
                int progress = (mBatchData.size() * 100) / mRecordsCount;
                Log.v("CONNECTION", "progerss - Eld App: " + progress);
                mCallback.onProgress(progress);
                if (isUnidentifiedLogCompleted()) {
                    uniIdentifiedCurrentState = UnIdentifiedProcessStates.BATCH_PROCESS_COMPLETED;
                    Log.v("CONNECTION", "Complete unIdentified data syncing");
                    processBatchData();
                }
                mQueue.addMessage(mEldCommandDiscardRecord);
            }
        });

        // Records the count and stops the count request from being re-sent. A count of zero or
        // less leaves the state at REQ_COUNT_SUCCESS, so no sync starts and mCheckTamper stops
        // asking.
        mController.addHandler(new EldHandlerRecCount() {
            @Override
            public void onRecCount(int recCount) {
                uniIdentifiedCurrentState = UnIdentifiedProcessStates.REQ_COUNT_SUCCESS;
                mQueue.removeMessage(mRecordsCountRequest);
                mRecordsCount = recCount;
                Log.v("CONNECTION", "Count: " + recCount);
                if (mRecordsCount <= 0) {
                    return;
                }
                mBatchData = new ArrayList<>();
                mUnIdentifiedStartTime = System.currentTimeMillis();
                mQueue.addMessage(mEldBatchRequest);
                mCallback.onUnIdentifiedSyncStarted();
                uniIdentifiedCurrentState = UnIdentifiedProcessStates.BATCH_PROCESSING;
            }
        });
    }

    /**
     * The sync counts as complete when enough records have arrived, or when the newest record with
     * nonzero latitude and longitude is timestamped, in UTC, after the sync started, meaning the
     * device has moved on to newer records.
     */
    private boolean isUnidentifiedLogCompleted() {
        EldBatchData lastEldBatchData;
        if (mBatchData.size() >= mRecordsCount) {
            ConnectionLog.d("CONNECTION", "completed unIdentified record sync");
            return true;
        }
        lastEldBatchData = null;

        // Scans from the newest record back and skips records whose latitude or longitude is 0.0,
        // so only a located record can end the sync by time.
        for (int i = mBatchData.size() -1 ; i >= 0 ; i--) {
            EldBatchData eldBatchData= mBatchData.get(i);
            if (eldBatchData.getLatMin() != 0.0 && eldBatchData.getLonMin() != 0.0) {
                lastEldBatchData = eldBatchData;
                break;
            }
        }

        if (lastEldBatchData == null)
            return false;

        // The date and time strings are joined and parsed as MM-dd-yyyy HH:mm:ss in UTC. A parse
        // failure is printed and the sync stays open.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            Date lastUDRecordTime = sdf.parse(lastEldBatchData.getDate() + " " + lastEldBatchData.getTime());
            if (lastUDRecordTime.getTime() > mUnIdentifiedStartTime) {
                ConnectionLog.d("CONNECTION", "Time mismatch");
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reports the collected records against the expected count with the partial flag false, then
     * starts a new list so that records arriving later are not reported twice.
     */
    private void processBatchData() {
        mCallback.onUnIdentifiedLogCompleted(mBatchData, mRecordsCount,false);
        mBatchData = new ArrayList<>();
    }

    /**
     * Tears down every link and resets the state to Disconnected. All steps run in one try block,
     * so an exception stops the remaining steps and is only logged.
     */
    public void disable() {
        ConnectionLog.v("CONNECTION", String.format("Disabling previous threads, connection states: %s", mConnectionState));
        try {
            // The schedulers stop before the controller and queue are released, so no new tamper
            // or OBD2 pass starts against them.
            shutdownTamperCheckScheduler();
            if (mObd2Scheduler != null) {
                mObd2Scheduler.shutdown();
            }
            if (mController != null) {
                mController.close();
            }
            if (mGattClient != null) {
                ConnectionLog.d("CONNECTION", "Disconnecting from geometris");
                mGattClient.disconnect();
                mGattClient.close();
            }
            if (mIosixConnectivityManager != null) {
                ConnectionLog.d("IOSIX_TAG", "Disconnecting from IOSIX_TAG");
                mIosixConnectivityManager.disconnect();
            }
            mConnectionState = ConnectionState.Disconnected;
            if (mCallback != null) {
                mCallback.notifyNewState(mConnectionState);
            }

            // After this, getParam and sendDigitalOdometerSetRequest do nothing, because both
            // check mController for null.
            mController = null;

            if (mQueue != null) {
                mQueue.clear();
                mQueue = null;
            }
            // The TrackerService connection is closed only while it has a device.
            if (TrackerService.getInstance().getDevice() != null) {
                TrackerService.getInstance().disconnect();
                TrackerService.getInstance().close();
            }
        } catch (Exception e) {
            ConnectionLog.d("CONNECTION", "Error while executing EldApplication disable()");
            ConnectionLog.d("CONNECTION", e.getMessage());
        }

    }

    /**
     * Stored for later controllers and also pushed to the current one if it exists.
     */
    public void setReconnectRate(long reconnectRate) {
        mReconnectRate = reconnectRate;
        if (null != mController) {
            mController.setReconnectRate(mReconnectRate);
        }
    }

    /**
     * The same state gate and channel setup as enable, but for OBD2. It seeds the odometer and
     * hours baselines and forces the OBD2 protocol. Its queue has no send callback, so no VIN
     * broadcast follows a filter.
     */
    public synchronized void enableOBD2(double lastOdometerValue, long lastEngineHoursValue) {
        if (mConnectionState != ConnectionState.Disconnected) {
            return;
        }
        mConnectionState = ConnectionState.Connecting;
        if (mCallback != null) {
            mCallback.notifyNewState(mConnectionState);
        }

        EldChannel channel = EldChannelCreator.createChannel(mChannelType, mContext, mBleDeviceAddress);
        channel.setStatusCallback(mStatusCallback);

        mController = new EldController(channel);
        mController.setReconnectRate(mReconnectRate);

        mController.setLogger(mLogger);
        mController.open();

        mLastOdometerValue = lastOdometerValue;
        mLastEngineHoursValue = lastEngineHoursValue;
        // Reset so that the first request group writes the odometer baseline before any odometer
        // reads.
        mIsDigitalOdometerSet = false;
        setupObd2Handlers();
        setUpHMACHandlers();
        mSelectedSimmaProtocol = SimmaProtocol.OBD2;
        mQueue = new EldApplicationReliableQueue(mController, null);
        initOBD2Requests();
    }

    /**
     * Not gated on mConnectionState. It opens a GATT client to the given address without
     * auto-connect and hands it to GeometrisManager. On platforms older than JELLY_BEAN_MR2
     * nothing is connected and no scheduler starts.
     */
    public synchronized void enableGeoMetrics(String macAddress) {
        mDeviceToConnect = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
        if (mDeviceToConnect == null) {
            ConnectionLog.d("CONNECTION", "Device to connect is null");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                ConnectionLog.d("CONNECTION", "Trying to connect");
                mCallback.notifyNewState(ConnectionState.Connecting);
                mGattClient = mDeviceToConnect.connectGatt(mContext, false, mGattCallback);
                GattHelper.refreshDeviceCache(mGattClient);
                mGManager.setGattClient(mGattClient);
                // This path has no command queue, so it uses the tamper check that only grades
                // parameters.
                startTamperCheckScheduler(mGattDeviceTamperedCheck);
            }

        }
    }

    /**
     * Drops any existing IOSIX connection before starting a new one.
     */
    public void reConnectIosix(Application application, String macAddress) {
        if(mIosixConnectivityManager != null) {
            mIosixConnectivityManager.disconnect();
        }
        enableIosix(application, macAddress);
    }

    /**
     * Starts a firmware update only while the static IOSIX state is Connected and a manager
     * exists.
     */
    public void updateIosixFirmware(String path) {
       if(IosixConnectivityManager.sConnectionState == ConnectionState.Connected && mIosixConnectivityManager != null) {
           mIosixConnectivityManager.updateFirmware(path);
       }
    }

    private IosixConnectivityManager mIosixConnectivityManager = null;

    /**
     * Gated on the static IosixConnectivityManager state rather than on this instance. The
     * connectivity manager is built once and reused, while the service manager is rebuilt on each
     * call.
     */
    public synchronized void enableIosix(Application application, String macAddress) {
        if(IosixConnectivityManager.sConnectionState == ConnectionState.Connected) {
            return;
        }

        mConnectionState = ConnectionState.Connecting;

        if (null != mCallback) {
            mCallback.notifyNewState(mConnectionState);
        }

        ConnectionLog.d("IOSIX_TAG", "Enabling IOSIX_TAG");
        // Reconnects from the manager are sent through GattReconnectTimer, which shares its retry
        // count and dialogs with the GATT path.
        if (mIosixConnectivityManager == null) {
            mIosixConnectivityManager = new IosixConnectivityManager(mCallback, this, mBleDeviceAddress, application, mGattConnectionListener) {
                @Override
                public void reconnect() {
                    GattReconnectTimer("IOSIX");
                }
            };
        }
        mIosixServiceManager = new IosixServiceManager(mCallback, this);
        mIosixConnectivityManager.startConnection();
        startTamperCheckScheduler(mGattDeviceTamperedCheck);
    }

    /**
     * OBD2 handlers: PID replies, a catch-all stale-link handler, unidentified sync, location and
     * status. A new polling scheduler replaces any earlier one, so only one request group runs.
     */
    private void setupObd2Handlers() {
        mController.addHandler(getObd2Handler(mCallback));
        mController.addHandler(new EldHandler() {
            @Override
            public void handleMessage(EldMessage message) {
                synchronized (EldApplication.this) {
                    if (mConnectionState == ConnectionState.Tampered) {
                        mConnectionState = ConnectionState.Connected;
                        if (mCallback != null) {
                            mCallback.notifyNewState(mConnectionState);
                        }
                    }
                    mLastMessageTime = System.currentTimeMillis();
                }
            }

            @Override
            public boolean isMessageForHandler(EldMessage message) {
                return true;
            }
        });
        setupUDHandlers();
        setupLocationHandler();

        mController.addHandler(new EldHandlerStatus() {
            @Override
            public void onStatus(byte[] payload) {
                mHardwareVersion = payload[13] & 0xFF;
                mSoftwareVersion = payload[14] & 0xFF;
                if (mHMACUnlocked || (mSoftwareVersion < 0x3E)) {
                    mCallback.onSimmaVersion(payload[13] & 0xFF, payload[14] & 0xFF);
                }
                enableHMACSecurity(payload[14] & 0xFF);
            }
        });

        if (mObd2Scheduler != null) {
            mObd2Scheduler.shutdown();
        }
        mObd2Scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first run starts after REQUESTS_GROUP ms, and each later run starts 16 s after the
        // previous one finishes.
        mObd2Scheduler.scheduleWithFixedDelay(getRequestsGroup(), REQUESTS_GROUP, 16_000, TimeUnit.MILLISECONDS);
    }

    /**
     * Decodes OBD2 replies by the PID echoed in data[0]. The callback is passed in rather than
     * read from mCallback, so the same decoding can be used with any EldData.
     */
    EldHandler getObd2Handler(final EldData callback) {
        return new EldHandlerReceiptTxObd2(new EldHandlerReceiptTxObd2.Callback() {
            @Override
            public void onReceiptTxObd2(byte priority, byte lengthTx, byte da, byte sa, byte lengthRx, byte[] data) {
                if (data[0] == 0x0C) { // RPM
                    // The RPM is computed in integer arithmetic before it is stored as a float.
                    // For example, bytes 0x1A and 0xF8 give (6656 + 248) / 4 = 1726, and any
                    // nonzero result counts as the engine running.
                    float engineSpeed = (256 * (data[1] & 0xFF) + (data[2] & 0xFF)) / 4;
                    callback.onEngine(engineSpeed > 0);
                    ConnectionLog.d("Engine Speed OBD2:", engineSpeed + "");
                } else if (data[0] == 0x0D) { // vehicle speed
                    float speed = data[1] & 0xFF;
                    callback.onVelocity(speed);
                    ConnectionLog.d("Speed OBD2:", speed + "");
                    setmLastSpeedTime(System.currentTimeMillis());
                } else if (data[0] == 0x1F) { // engine hours
                    // For example, bytes 0x0E and 0x10 give 3600 / 3600.0 = 1.0 hours.
                    double hours = (256 * (data[1] & 0xFF) + (data[2] & 0xFF)) / 3600.0;
                    callback.onEngineHours(hours);
                    ConnectionLog.d("Engine Hours OBD2:", hours + "");
                    setmLastEngineHoursTime(System.currentTimeMillis());
                } else if (data[0] == 0x02) { // vin
                    ConnectionLog.d("CONNECTION", "");
                    // The VIN is taken from index 2 up to, but not including, the last byte.
                    // Replies shorter than three bytes are only logged.
                    if (data.length - 1 >= 2) {
                        ConnectionLog.d("CONNECTION", "" + new String(Arrays.copyOfRange(data, 2, data.length - 1)));
                        callback.onVIN(sa, Arrays.copyOfRange(data, 2, data.length - 1));
                    } else {
                        ConnectionLog.d("CONNECTION", "VIN:VIN Received:" + "not enough data");
                    }
                } else if (data[0] == 0x2E) {
                    // For example, bytes 0x00 0x01 0xE2 0x40 read as 123456 and become 12345.6.
                    double odometer = msbBufferToInt32(data, 1) / 10.0;
                    // Engine hours here come from the time since mLastEngineHoursValue, not from
                    // the device. For example, 90 minutes gives 1.5.
                    double hours = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - mLastEngineHoursValue) / 60.0;
                    // A reply at or above the baseline marks the write as applied and raises the
                    // baseline. A lower value is still reported but leaves the write pending, so
                    // the next group writes the baseline again.
                    if (odometer >= mLastOdometerValue) {
                        mIsDigitalOdometerSet = true;
                        mLastOdometerValue = odometer;
                    }
                    callback.onOdometer(odometer);
                    callback.onEngineHours(hours);
                    setmLastOdometerTime(System.currentTimeMillis());
                    setmLastEngineHoursTime(System.currentTimeMillis());
                    ConnectionLog.d("ODOMETER_OBD2", String.valueOf(odometer));
                    ConnectionLog.d("ENGINE_HOURS_OBD2", String.valueOf(hours));
                }

            }
        });
    }

    /**
     * Closes the GATT client from onRetry and stops IOSIX retries. It sets mDisableReconnection
     * for good, so every reconnect wait that finishes afterwards does nothing.
     */
    public void disconnectBluetooth() {
        Log.v("LOGOUT", "mBluetoothGatt = " + mBluetoothGatt);
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            Log.v("LOGOUT", "disconnectBluetooth");
            mBluetoothGatt = null;
            bluetoothGatt = null;
            mGattConnectionListener = null;
        }
        if (mIosixConnectivityManager != null) {
            ConnectionLog.d("IOSIX_TAG", "Disconnecting from IOSIX_TAG");
            mIosixConnectivityManager.disconnectAndStopRetry();
        }
        mDisableReconnection = true;
    }

    public ConnectionState getConnectionState() {
        return mConnectionState;
    }


    /**
     * One OBD2 polling pass: RPM, speed, engine hours, then either the odometer write or an
     * odometer read, then the VIN. The pauses run on the scheduler thread.
     */
    Runnable getRequestsGroup() {
        return new Runnable() {
            @Override
            public void run() {
                getRPM();
                safeSleep(REQUEST_DELAY);

                getSpeed();
                safeSleep(REQUEST_DELAY);

                getEngineHours();
                safeSleep(REQUEST_DELAY);

                // Until a reply confirms the baseline, each pass writes it again instead of
                // reading the odometer.
                if(!mIsDigitalOdometerSet) {
                    sendDigitalOdometerSetRequest();
                    safeSleep(REQUEST_DELAY);
                }
                else {
                    getOdometer();
                    safeSleep(REQUEST_DELAY);
                }

                getVin();
            }
        };
    }

    void getRPM() {
        getParam(new byte[]{0x01, 0x0C});
    }

    /**
     * Sends an OBD2 request with a fixed header straight through the controller rather than the
     * queue. The result callbacks are ignored, and replies arrive through the handler from
     * getObd2Handler.
     */
    void getParam(byte[] paramCode) {
        if (mController != null) {
            mController.sendCommand(new EldCommandSendTxObd2((byte) 0x00,
                    (byte) 0x33, (byte) 0xF1, (byte) 0x06,
                    (byte) 0xDB, paramCode, new FutureCallback<Boolean>() {
                @Override
                public void onResult(Boolean aBoolean) {

                }

                @Override
                public void onError(Throwable t) {

                }
            }));
        }
    }

    void safeSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    void getEngineHours() {
        getParam(new byte[]{0x01, 0x1F});
    }

    void getSpeed() {
        getParam(new byte[]{0x01, 0x0D});
    }

    void getOdometer() {
        getParam(new byte[]{0x01, 0x2E});
    }

    void getVin() {
        getParam(new byte[]{});
    }

    /**
     * Writes mLastOdometerValue straight through the controller, outside the queue. Confirmation
     * arrives as an 0x2E reply that sets mIsDigitalOdometerSet.
     */
    void sendDigitalOdometerSetRequest() {
        if (mController != null) {
            mController.sendCommand(new EldSetDigitalOdometerRequest(mLastOdometerValue) {
                @Override
                public void onDatagramSend() {
                }
            });
        }
    }

    /**
     * Reads four bytes, high byte first, as an int. For example, 0x00 0x01 0xE2 0x40 gives 123456.
     * A first byte of 0x80 or more gives a negative int before the value is widened to double.
     */
    private double msbBufferToInt32(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 8 * 3 | (data[offset + 1] & 0xFF) << 8 * 2 | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
    }

    /**
     * Closes the client without clearing the field, so later calls to disable and enableGeoMetrics
     * still see the old reference.
     */
    private void disconnect() {
        if (mGattClient != null) {
            mGattClient.close();
        }
    }

    /**
     * Any GeometrisManager traffic counts as link activity for the tamper check.
     */
    @Override
    public void onReceivedData() {
        mLastMessageTime = System.currentTimeMillis();
    }

    /**
     * Stores the count for the GATT sync and starts the sync clock only if it is still unset.
     */
    @Override
    public void onReceivedUDCount(int udCount) {
        mRecordsCount = udCount;
        if (mUnIdentifiedStartTime == 0) {
            mUnIdentifiedStartTime = System.currentTimeMillis();
        }
        ConnectionLog.d("CONNECTION","UD Counts---> "+ mRecordsCount);
    }

    /**
     * Announces the sync only when no records have been collected yet, so repeated batches do not
     * announce it again.
     */
    @Override
    public void onSyncStarted() {
        if(mBatchData.size() == 0) {
            mCallback.onUnIdentifiedSyncStarted();
        }
        uniIdentifiedCurrentState = UnIdentifiedProcessStates.BATCH_PROCESSING;
    }

    /**
     * Reports 100 percent and the records once isUDLogCompleted holds, and clears the count flag
     * so the manager does not start over.
     */
    @Override
    public void onSyncCompleted(int size) {
        ConnectionLog.d("CONNECTION", "Batch Data Size-->" + mBatchData.size() + ":UD Record count-->" + mRecordsCount);
        if(isUDLogCompleted(size)) {
            mCallback.onProgress(100);
            ConnectionLog.d("CONNECTION", "Completed UD log sync");
            uniIdentifiedCurrentState = UnIdentifiedProcessStates.BATCH_PROCESS_COMPLETED;
            if(mGeometrisManager != null) {
                mGeometrisManager.isUDCountAvailiable = false;
            }
            processBatchData();
        }
    }

    /**
     * Records arriving after completion and duplicates are dropped before they reach the callback
     * or the list.
     */
    @Override
    public void onRecordParsed(EldBatchData data) {
        Log.v("CONNECTION UD", "onParsedRecord: " + data.getLatMin() + "," + data.getLonMin() + "," +
                data.getDate() + "," + data.getTime() + "," + data.getOdometer() + "," +
                data.getEnginSpeed() + "," + data.getEngineHours() + "," + data.getRoadSpeed());

        if (uniIdentifiedCurrentState == UnIdentifiedProcessStates.BATCH_PROCESS_COMPLETED) {
            return;
        }
        if(isDuplicateData(data)) {
            return;
        }
        mCallback.newBatchFound(data);
        mBatchData.add(data);
        mLastUnIdentifiedBatchRecievedTime = System.currentTimeMillis();
    }

    /**
     * Two records count as the same when the event id, date string and time string all match. The
     * scan is linear in the number of records collected.
     */
    private boolean isDuplicateData(EldBatchData data) {
        for( EldBatchData datum : mBatchData) {
            if ((datum.getEventId() == data.getEventId()) &&
                    datum.getTime().equals(data.getTime()) &&
                    datum.getDate().equals(data.getDate())) {
                return  true;
            }
        }
        return false;
    }

    /**
     * The sync is complete when the collected records reach the expected count, or when the device
     * reports an empty batch. For example, size 0 with 12 of 40 records collected still ends the
     * sync.
     */
    private boolean isUDLogCompleted(int size) {
        if (mBatchData.size() >= mRecordsCount || size == 0 ) {
            return true;
        }
        return false;
    }

    /**
     * Grades a parameter by age and queues nothing. For example, 20 s gives good, 45 s a warning,
     * 3 min an error, and 16 min an error plus a failure.
     */
    private void processTimeAndMessage(long lastTime, ParamType paramType) {
        if (System.currentTimeMillis() - lastTime > MAX_DELAY) {
            if (mCallback != null) {
                mCallback.onError(paramType);
            }
            if (System.currentTimeMillis() - lastTime > CRITICAL_DELAY) {
                if (mCallback != null) {
                    ConnectionLog.d("ALERT", "reached critical delay");
                    ConnectionLog.d("ALERT", "param :" + paramType.toString());
                    ConnectionLog.d("ALERT", "currentTime :" + System.currentTimeMillis());
                    ConnectionLog.d("ALERT", "lastTime :" + lastTime);
                    mCallback.onFailure(paramType);
                }
            }
        } else if (System.currentTimeMillis() - lastTime > LOW_DELAY) {
            if (mCallback != null) {
                mCallback.onWarning(paramType);
            }
        } else {
            if (mCallback != null) {
                mCallback.onGood(paramType);
            }
        }
    }

    /**
     * Same grading as the overload above, but once the age passes MAX_DELAY the request is removed
     * and added again, so one fresh copy is queued on each tamper pass until data returns.
     */
    private void processTimeAndMessage(long lastTime, EldCommand msg, ParamType paramType) {
        if (System.currentTimeMillis() - lastTime > MAX_DELAY) {
            if (mCallback != null) {
                mCallback.onError(paramType);
            }
            mQueue.removeMessage(msg);
            mQueue.addMessage(msg);
            if (System.currentTimeMillis() - lastTime > CRITICAL_DELAY) {
                if (mCallback != null) {
                    ConnectionLog.d("ALERT", "reached critical delay");
                    ConnectionLog.d("ALERT", "param :" + paramType.toString());
                    ConnectionLog.d("ALERT", "currentTime :" + System.currentTimeMillis());
                    ConnectionLog.d("ALERT", "lastTime :" + lastTime);
                    mCallback.onFailure(paramType);
                }
            }
        } else if (System.currentTimeMillis() - lastTime > LOW_DELAY) {
            if (mCallback != null) {
                mCallback.onWarning(paramType);
            }
        } else {
            if (mCallback != null) {
                mCallback.onGood(paramType);
            }
        }
    }

    /**
     * Grades the OBD2 or digital odometer the same way as the first overload and queues nothing.
     */
    private void processTimeAndMessageForObd(long lastTime, ParamType paramType) {
        if (System.currentTimeMillis() - lastTime > MAX_DELAY) {
            if (mCallback != null) {
                mCallback.onError(paramType);
            }
            if (System.currentTimeMillis() - lastTime > CRITICAL_DELAY) {
                if (mCallback != null) {
                    ConnectionLog.d("ALERT", "reached critical delay");
                    ConnectionLog.d("ALERT", "param :" + paramType.toString());
                    ConnectionLog.d("ALERT", "currentTime :" + System.currentTimeMillis());
                    ConnectionLog.d("ALERT", "lastTime :" + lastTime);
                    mCallback.onFailure(paramType);
                }
            }
        } else if (System.currentTimeMillis() - lastTime > LOW_DELAY) {
            if (mCallback != null) {
                mCallback.onWarning(paramType);
            }
        } else {
            if (mCallback != null) {
                mCallback.onGood(paramType);
            }
        }
    }

    /**
     * Schedules one reconnect wait for either GATT-based link. A new wait cancels the pending one,
     * so only the latest can reconnect.
     */
    private void GattReconnectTimer(String hardwareType) {
        if (mBleDeviceAddress != null) {
            ConnectionLog.d("CONNECTION", "Wait thread started for MAC: " + mBleDeviceAddress);
        }

        // Counts 0 to 10 are accepted, so 11 waits can run. The dialog fires before the increment,
        // at counts 1 and 10, which are the 2nd and 11th disconnects.
        if (mGeometrisRetryCount <= 10) {
            if (BluetoothAdapter.getDefaultAdapter() != null) {
                // While Bluetooth is off, nothing is scheduled and the count does not grow.
                if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    if (mCallback != null) {
                        switch (mGeometrisRetryCount) {
                            case 1:
                                mCallback.triggerTamperedDialog(mGeometrisRetryCount);
                                break;

                            case 10:
                                mCallback.triggerTamperedDialog(mGeometrisRetryCount);
                                break;
                        }
                    }

                    mGeometrisRetryCount++;
                    if (mGeometrisReconnectThread != null) {
                        mGeometrisReconnectThread.cancel();
                    }
                    ConnectionLog.d("CONNECTION", "Wait Thread Started");
                    mGeometrisReconnectThread = new EldAppWaitThread(new WaitCompleteListener() {
                        @Override
                        public void onWaitComplete() {
                            ConnectionLog.d("CONNECTION", "Wait Thread completed" + mConnectionState.name());
                            // The wait reconnects only if nothing connected in the meantime and
                            // disconnectBluetooth has not been called. One hardware type restarts
                            // through disable and enableGeoMetrics; the other asks the app to
                            // reconnect by broadcast.
                            if (mConnectionState != ConnectionState.Connected && !mDisableReconnection) {
                                switch (hardwareType) {
                                    case "Geometris":
                                        disable();
                                        enableGeoMetrics(mBleDeviceAddress);
                                        break;

                                    case "IOSIX":
                                        sendReconnectBroadCast();
                                        break;
                                }
                            }
                        }
                    });
                    mGeometrisReconnectThread.start();
                }
            }
        }
    }

    private static String mLmuInboundIp;

    public static String getmLmuInboundIp() {
        return mLmuInboundIp;
    }

    public static void setmLmuInboundIp(String mLmuInboundIp) {
        EldApplication.mLmuInboundIp = mLmuInboundIp;
    }


    /**
     * The receiver of IOSIX_RECONNECT is expected to call reConnectIosix or enableIosix.
     */
    private void sendReconnectBroadCast() {
        ConnectionLog.d("IOSIX_TAG", "sending reconnect broadcast");
        Intent intent = new Intent(IOSIX_RECONNECT);
        mContext.sendBroadcast(intent);
    }

    /**
     * Picks a protocol from what was heard during the window. J1939 high needs at least two
     * readings; otherwise any J1939 low reading wins, then any J1708 reading. For example, high
     * [0x00] with low [0x17] gives J1903_LOW with source 0x17. With no readings, the protocol
     * stays null.
     */
    private void setSimmaProtocol() {
        if (!mReceivedHighSources.isEmpty()) {
            int maxSize = 2;
            if (mReceivedHighSources.size() >= maxSize) {
                mSelectedSimmaProtocol = SimmaProtocol.J1903_HIGH;
                mUsingHighSource = findSourceToUse(mReceivedHighSources);
                return;
            }
        }

        if (!mReceivedLowSources.isEmpty()) {
            mSelectedSimmaProtocol = SimmaProtocol.J1903_LOW;
            mUsingLowSource = findSourceToUse(mReceivedLowSources);
            return;
        }

        if(!mReceived1708Sources.isEmpty()){
            mSelectedSimmaProtocol = SimmaProtocol.J1708;
            mUsing1708Source = findSourceToUse(mReceived1708Sources);
            return;
        }
    }

    public static final String IOSIX_RECONNECT = "com.app.gorillafleetintelligence.services.eld.IOSIX_RECONNECT";
    public static final String DIGITAL_ODOMETER_REQUEST = "com.app.gorillafleetintelligence.services.eld.DIGITAL_ODOMETER_REQUEST";
    public static final String ODOMETER_OFFSET_SUGGESTION = "com.app.gorillafleetintelligence.services.eld.ODOMETER_OFFSET_SUGGESTION";
    public static final String RESULT_FAILURE = "com.app.gorillafleetintelligence.services.eld.RESULT_FAILURE";

    private void requestDigitalOdometer() {
        Intent intent = new Intent(DIGITAL_ODOMETER_REQUEST);
        mContext.sendBroadcast(intent);
    }

    /**
     * Accepted only while connected and before any bus odometer source has been heard. It switches
     * reporting to the digital odometer, replaces any pending write, and sets the state to
     * REQUEST_SENT.
     */
    public void sendDigitalOdometerRequest(Double odometer) {
        if(mConnectionState != ConnectionState.Connected)
            return;

        if (mSelectedSimmaProtocol == null && mReceivedHighSources.isEmpty()
                && mReceivedLowSources.isEmpty() && mReceived1708Sources.isEmpty()) {
            mIsUsingDigitalOdometer = true;
            if(mDigitalOdometerRequest != null && mQueue.isExist(mDigitalOdometerRequest)) {
                mQueue.removeMessage(mDigitalOdometerRequest);
            }
            mDigitalOdometerState = DigitalOdometerStates.REQUEST_SENT;
            mDigitalOdometerRequest = new EldSetDigitalOdometerRequest(odometer) {
                @Override
                public void onDatagramSend() {
                    // Once the write has gone out, it is removed from the queue 5 s later and the
                    // state becomes REQUEST_COMPLETED, which turns on reporting in the
                    // digital-odometer handler.
                    removeFromQueueAfter5Sec(this);
                }
            };
            mQueue.addMessage(mDigitalOdometerRequest);
        }
    }

    /**
     * Callers pass only non-empty lists; an empty list would throw at get. For example, [0x05,
     * 0x00, 0x31] gives 0x31, the first match in PRIORITY_LIST, while [0x05, 0x07] has no match
     * and gives 0x07.
     */
    private Byte findSourceToUse(ArrayList<Byte> sources) {

        Byte lastSource = sources.get(sources.size() - 1);

        for (Byte priority : PRIORITY_LIST) {
            if (sources.contains(priority))
                return priority;
        }

        return lastSource;
    }

    /**
     * Starts an HMAC seed exchange on firmware 0x3C or newer while retries remain. The exchange
     * runs once per attempt, guarded by mHMACSent.
     */
    public synchronized void enableHMACSecurity(int softwareVersion) {
        // HMAC Authentication
        if (softwareVersion < 0x3C || sHMACRetryCount >= MAX_HMAC_RETRY_COUNT) {
            return;
        }
        sHMACRequestCount++;

        if (!mHMACSent && !mHMACUnlocked) {
            Log.i("CONNECTION", "requesting HMAC: "+sHMACRequestCount);
            ConnectionLog.d("CONNECTION", "Initiating HMAC Authentication");
            Log.d("HMAC_CHECK", "adding request in queue");
            mHMACSent = true;
            if(mQueue != null && !mQueue.isExist(eldCommandRequestHMACSeed)) {
                // hardClear drops queued filters and other commands, so the seed request is the
                // only one sent. Filters are queued again only after unlock.
                mQueue.hardClear();
                mQueue.addMessage(eldCommandRequestHMACSeed);
                mQueue.send();
            }
        }
    }

    /**
     * Starts the J1939 and J1587 request set. It opens a new odometer source window if none is
     * chosen, starts mCheckTamper, and queues login, the record count (except in AOBRD mode),
     * filters for both ports, and then J1587 requests.
     */
    public void initJ1939Requests() {

        // It proceeds only when HMAC has unlocked filters, or the firmware version is known and
        // below 0x3C.
        if (!mFiltersEnabled && (mSoftwareVersion >= 0x3C || mSoftwareVersion == -1)) {
            return;
        }

        ConnectionLog.i("CONNECTION", "Initiating J1939 Filter Requests");

        // Every new window starts with empty source lists. The digital-odometer fallback is armed
        // only while no protocol is chosen and no digital write has completed.
        if (mConnectedTime == null || mSelectedSimmaProtocol == null) {
            mConnectedTime = System.currentTimeMillis();
            clearReceivedSourceValues();
            if (mSelectedSimmaProtocol == null && mDigitalOdometerState != DigitalOdometerStates.REQUEST_COMPLETED) {
                startDigitalOdometerCheckThread();
            }
        }

        startTamperCheckScheduler(mCheckTamper);
        // Login goes first so that it precedes the data requests in the queue.
        mQueue.addMessage(mEldLoginCommandRequest);
        if (!mIsAOBRD) {
            mQueue.addMessage(mRecordsCountRequest);
        }
        mQueue.addMessage(mSpeedMessage);
        mQueue.addMessage(mEngineMessage);
        mQueue.addMessage(mDistanceMessage);
        mQueue.addMessage(mHighDistanceMessage);
        mQueue.addMessage(mVinFilterMessage);
        mQueue.addMessage(mEngineHoursRequestMessage);
        ConnectionLog.d("DIGITAL_ODO", "request added in queue");

        //--PORT 1
        mQueue.addMessage(mSpeedMessagePort1);
        mQueue.addMessage(mEngineMessagePort1);
        mQueue.addMessage(mDistanceMessagePort1);
        mQueue.addMessage(mHighDistanceMessagePort1);
        mQueue.addMessage(mVinFilterMessagePort1);
        mQueue.addMessage(mEngineHoursRequestMessagePort1);

        // The J1587 VIN filter is queued here, and the VIN broadcast request follows it through
        // the onMessageSend callback in enable.
        mQueue.addMessage(mVin1587FilterMessage);
        mQueue.addMessage(mEngineHoursFilterMessage);
        mQueue.addMessage(mRPM1587Message);
        mQueue.addMessage(mEngineHoursJ1587Message);
        mQueue.addMessage(mSpeedJ1587Message);
        mQueue.addMessage(mDistanceJ1587Message);
        mInitiateSimmaRequests = true;
    }

    /**
     * Runs on its own wait thread. After 5 s it removes the write from the queue and marks it
     * complete, whether or not the device acted on it.
     */
    private void removeFromQueueAfter5Sec(final EldSetDigitalOdometerRequest msg) {
        new EldAppWaitThread(new WaitCompleteListener() {
            @Override
            public void onWaitComplete() {
                ConnectionLog.d("DIGITAL_ODO", "removing msg from queue");
                mQueue.removeMessage(msg);
                mDigitalOdometerState = DigitalOdometerStates.REQUEST_COMPLETED;
            }
        }, 5000).start();
    }

    /**
     * The OBD2 counterpart of initJ1939Requests, with the same firmware gate. It writes the
     * odometer baseline at once, starts mCheckTamper, and queues login and the OBD2 VIN request.
     */
    public void initOBD2Requests() {
        if (!mFiltersEnabled && (mSoftwareVersion >= 0x3C || mSoftwareVersion == -1)) {
            return;
        }

        ConnectionLog.i("CONNECTION", "Initiating OBD2 Filter Requests");
        sendDigitalOdometerSetRequest();
        startTamperCheckScheduler(mCheckTamper);

        mQueue.addMessage(mEldLoginCommandRequest);
        mQueue.addMessage(new EldCommandObd2VinRequest());

        mInitiateSimmaRequests = true;
    }

    /**
     * Handlers for the two HMAC replies: the seed is turned into a hash request, and the hash
     * receipt decides unlock, retry or failure.
     */
    private void setUpHMACHandlers() {

        mController.addHandler(new EldHandlerHMACSeed(new EldHandlerHMACSeed.Callback() {

                    @Override
                    public void onReceivedHMACSeed(byte[] data) {
                        ConnectionLog.i("CONNECTION", "Received HMAC Seed");
                        byte[] salt = new byte[] {};
                        byte[] payload = new byte[32];
                        ConnectionLog.i("CONNECTION", "Hex of payload: " + EldMessageUtils.bytesToHex(data));
                        try {
                            final Mac mac = Mac.getInstance("HmacSHA256");
                            mac.init(new SecretKeySpec(salt, "HmacSHA256"));
                            // The 32 bytes after the first byte of the seed reply are hashed with
                            // HMAC-SHA256. A reply shorter than 33 bytes throws, which the generic
                            // catch below logs.
                            System.arraycopy(data, 1, payload, 0, 32);
                            byte[] hmacData = mac.doFinal(payload);
                            Log.i("CONNECTION", "Hex of Hash: " + EldMessageUtils.bytesToHex(hmacData));
                            EldHCommandMACHashRequest hCommandMACHashRequest = new EldHCommandMACHashRequest((byte) 0x6F, null, hmacData);
                            // The hash request is sent alone, after hardClear, and immediately
                            // rather than waiting for the queue.
                            if (mQueue != null && !mQueue.isExist(hCommandMACHashRequest)) {
                                mQueue.hardClear();
                                ConnectionLog.i("CONNECTION", "Sending Hash Message request");
                                mQueue.addMessage(hCommandMACHashRequest);
                                mQueue.send();
                            }
                        } catch (NoSuchAlgorithmException|InvalidKeyException e) {
                            ConnectionLog.i("CONNECTION", "Error in creating Hash key");
                        }
                        catch (Exception e) {
                            ConnectionLog.i("CONNECTION", "Exception occurred" + e.getLocalizedMessage());
                        }
                    }
                })
        );

        // With MAX_HMAC_RETRY_COUNT at 3, at most three exchanges run: after the third failure the
        // count is 3 and enableHMACSecurity stops requesting seeds. The count is static and shared
        // across instances.
        mController.addHandler(new EldHandlerHashReceipt(new EldHandlerHashReceipt.Callback() {

            @Override
            public void isHMACEnabled(boolean result) {
                // Success opens the filter gate before the authenticator is notified, so
                // initJ1939Requests or initOBD2Requests called from onAuthenticate get past the
                // gate.
                mHMACUnlocked = result;
                if (mHMACUnlocked) {
                    mFiltersEnabled = true;
                    hmacAuthenticator.onAuthenticate();
                    ConnectionLog.i("CONNECTION", "HMAC Authentication completed");
                } else {
                    // A failure below the limit clears the queue and mHMACSent, so the next status
                    // message starts a new seed exchange.
                    if(sHMACRetryCount < MAX_HMAC_RETRY_COUNT) {
                        sHMACRetryCount++;
                        ConnectionLog.i("CONNECTION", "HMAC Retry Count: "+sHMACRetryCount);
                        mQueue.hardClear();
                        mHMACSent = false;
                    }
                    else {
                        // Sent when a failed receipt arrives after the retry count has already
                        // reached the limit.
                        Intent intent = new Intent(RESULT_FAILURE);
                        mContext.sendBroadcast(intent);
                    }
                    ConnectionLog.i("CONNECTION", "HMAC Authentication failure. HMAC not unlocked");
                }
            }
        }));
    }

    /**
     * Broadcast action and extras for TrackerService firmware upgrade state and progress.
     */
    public final static String ACTION_PT_UPGRADE = "com.app.gorillafleetintelligence.eldlib.application.ACTION_PT_UPGRADE";
    public final static String KEY_PT_UPGRADE = "com.app.gorillafleetintelligence.eldlib.application.KEY_PT_UPGRADE";
    public final static String KEY_PT_UPGRADE_PROGRESS = "com.app.gorillafleetintelligence.eldlib.application.KEY_PT_UPGRADE_PROGRESS";

    /**
     * Connects through the TrackerService SDK. It returns at once without an address or when
     * already connected. The dialog and toast use the context argument, so that context must be
     * able to show them.
     */
    public synchronized void enableAtlas(Context context, Service service, PT30Data dataCallback) {
        ConnectionLog.d("ATLAS", "Enabling ATLAS");
        if (mBleDeviceAddress == null) {
            return;
        }
        if (mConnectionState == ConnectionState.Connected) {
            return;
        }
        mConnectionState = ConnectionState.Connecting;
        if (mCallback != null) {
            mCallback.notifyNewState(mConnectionState);
        }
        mOnPT30Data = dataCallback;
        // The SDK is initialised with the Service only once per process.
        if(!TrackerService.getInstance().isInitialized()) {
            TrackerService.getInstance().initialize(service);
        }

        // unregisterTrackerObserver undoes this registration. The event handler is installed
        // before connecting so that no early event is missed.
        mTrackerObserver.register(context);
        TrackerService.getInstance().setReqHandler(BaseRequest.Type.EVENT, mAtlasEventHandler);
        if (!TrackerService.getInstance().isConnected()) {
            try {
                TrackerService.getInstance().connect(mBleDeviceAddress);
                mPT30OdoOffsetCheckDone = false;
            } catch(TrackerAlreadyConnectedException e) {
                // The tracker already holds a device. If the user agrees, it is closed, the last
                // event is cleared, and this address is connected.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Tracker Alert")
                        .setMessage("Forget " + e.mBluetoothDevice.getName() + " ?")
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                TrackerService.getInstance().close();
                                try {
                                    AtlasDataInfo.getInstance().mLastEvent = null;
                                    TrackerService.getInstance().connect(mBleDeviceAddress);
                                } catch (TrackerAlreadyConnectedException e1) {
                                    Log.e("ATLAS", "Error - " + e1.getMessage());
                                    TrackerService.getInstance().close();
                                } catch(TrackerNotFoundException e2) {
                                    Log.e("ATLAS", "Error - " + e2.getMessage());
                                    TrackerService.getInstance().close();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }
                        });
                builder.show();
            } catch(TrackerNotFoundException e) {
                // No device with this address was found; the state stays Connecting.
                Toast.makeText(context, mBleDeviceAddress + " not found!", Toast.LENGTH_LONG).show();
            }
        }

        // Starts grading by age only. Every TrackerService event refreshes the timestamps it
        // checks.
        startTamperCheckScheduler(mGattDeviceTamperedCheck);
    }

    /**
     * Tracker state callbacks mirror connect and disconnect into mConnectionState. Firmware
     * upgrade events are sent as ACTION_PT_UPGRADE broadcasts carrying a status name and, during
     * updates, a progress value.
     */
    class TrackerStateObserver extends AbstractTrackerStateObserver {
        public void onConnected() {
            Log.d("ATLAS", "Atlas: Connected");
            mConnectionState = ConnectionState.Connected;
            if (mCallback != null) {
                mCallback.notifyNewState(mConnectionState);
            }
            // The live-event count starts at zero on each connection.
            mAtlasRecordCount = 0;
        }
        @Override
        public void onDiscovered() {
        }
        /**
         * Once the device is synced, its serial number is reported and event reporting is switched
         * on, with a 2 s timeout.
         */
        @Override
        public void onSynced() {
            DeviceInfo pi = TrackerService.getInstance().getDeviceInfo();
            if (pi != null) {
                mCallback.onSerialKey(pi.SN);
                ConnectionLog.d("ATLAS", "Atlas: Device synced: " + pi.SN);
            }
            // Enable event reporting on the tracker
            SetSystemVar cmd = new SetSystemVar();
            cmd.setBoolean(SystemVar.EVENT, true);
            TrackerService.getInstance().sendRequest(cmd, null, 2000);
        }
        @Override
        public void onFwUptodate() {
        }
        @Override
        public void onDisconnected() {
            Log.d("ATLAS", "Atlas: onDisconnected!");
            mConnectionState = ConnectionState.Disconnected;
            if (mCallback != null) {
                mCallback.notifyNewState(mConnectionState);
            }
        }
        @Override
        public void onError(TSError err) {
            Log.d("ATLAS", "Atlas: Device State TSError =" + err.mCode);
        }
        @Override
        public void onFwUpgradeCompleted() {
            Log.d("ATLAS", "Atlas: Fw Upgrade Completed");
            if(mContext != null) {
                Intent intent = new Intent(ACTION_PT_UPGRADE);
                intent.putExtra(KEY_PT_UPGRADE, AtlasDataInfo.PTFWUpdateStatus.COMPLETED.name());
                mContext.sendBroadcast(intent);
            }
        }
        @Override
        public void onFwUpgradeFailed(TSError err) {
            Log.d("ATLAS", "Atlas: Fw Upgrade Failed: " + err.mCause);
            if(mContext != null) {
                Intent intent = new Intent(ACTION_PT_UPGRADE);
                intent.putExtra(KEY_PT_UPGRADE, AtlasDataInfo.PTFWUpdateStatus.FAILED.name());
                mContext.sendBroadcast(intent);
            }
        }
        @Override
        public void onFwUpgradeProgress(Integer progress) {
            Log.d("ATLAS", "Atlas: Fw Upgrade Progress: " + progress);
            if(mContext != null) {
                Intent intent = new Intent(ACTION_PT_UPGRADE);
                intent.putExtra(KEY_PT_UPGRADE, AtlasDataInfo.PTFWUpdateStatus.UPDATING.name());
                intent.putExtra(KEY_PT_UPGRADE_PROGRESS, progress);
                mContext.sendBroadcast(intent);
            }
        }
        @Override
        public void onDiagsDump(String msg) {
            super.onDiagsDump(msg);
            Log.d("ATLAS", "Atlas: Diagnostics completed.");
        }
        @Override
        public void onDiagsDumpFailed(TSError err) {
            super.onDiagsDumpFailed(err);
            Log.d("ATLAS", "Atlas: Diagnostics error: " + err.mCause);
        }
    }

    /**
     * Handles every TrackerService event. It marks the link Connected, saves the event, and asks
     * once per connection for the override odometer. It requests device info on engine on,
     * acknowledges the event, refreshes the timestamps, and routes the event as live or historic.
     */
    RequestHandler mAtlasEventHandler = new RequestHandler() {

        @Override
        public void onRecv(Context ctx, BaseRequest req) {
            mConnectionState = ConnectionState.Connected;
            if (mCallback != null) {
                mCallback.notifyNewState(mConnectionState);
            }

            TelemetryEventHandler teh = new TelemetryEventHandler(req);
            AtlasDataInfo.getInstance().mLastEvent = teh.mTm;
            if (mCallback != null) {
                mCallback.onPacificTrackOBD2Tag(teh.mTm.mObd2);
                // mPT30OdoOffsetCheckDone is set only when the read answers or fails, so each
                // event that arrives before then sends another read.
                if(!mPT30OdoOffsetCheckDone) {
                    if(teh.mTm.mObd2 != null) {
                        getOverrideOdometerFromPacificTrack();
                    }
                }
            }
            // On engine on, device info is requested and deviceInfoHandler reports the VIN.
            switch (teh.mTm.mEvent) {
                case EV_ENGINE_ON: {
                    GetDeviceInfo getDeviceInfo = new GetDeviceInfo();
                    TrackerService.getInstance().sendRequest(getDeviceInfo, deviceInfoHandler, 2000);
                }
                break;
            }
            GeolocParam geoloc = teh.mTm.mGeoloc;
            DateTimeParam dateTime = teh.mTm.mDateTime;
            String eventDetails = "";
            String serialNumber = "";
            DeviceInfo pi = TrackerService.getInstance().getDeviceInfo();
            if (pi != null) {
                serialNumber = pi.SN;
            }
            eventDetails += serialNumber + "&lat=" + geoloc.latitude.toString() + "&lon=" + geoloc.longitude.toString() + "" + geoloc.satCount + "&speed=" + geoloc.speed + "&head=" + geoloc.heading + "&date=" + dateTime.date + "&time=" + dateTime.time;
            Log.d("ATLAS", "EVENT:"+teh.mTm.mEvent.toString() + ":" + teh.mTm.mSeq);
            Log.d("ATLAS", "EVENT Details: "+eventDetails);
            Log.d("ATLAS", "EVENT Details parsed: "+AtlasDataInfo.getInstance().getEventDetails());
            // The acknowledgement echoes the request's sequence number and date.
            AckEvent ackEvent = new AckEvent(0, req.getValue(BaseRequest.Key.SEQ), req.getValue(BaseRequest.Key.DATE));
            TrackerService.getInstance().sendStatus(ackEvent);

            // Speed, odometer and engine-hours timestamps are refreshed for live and historic
            // events alike.
            long currentTime = System.currentTimeMillis();
            mLastMessageTime = currentTime;
            mLastSpeedTime = currentTime;
            mLastOdometerTime = currentTime;
            mLastEngineHoursTime = currentTime;

            if(teh.mTm.mIsLive) {
                processAtlasRealtimeLog(teh, geoloc);

                ConnectionLog.d("ATLAS", "EngineData( RPM: " + teh.mTm.mRpm + " Speed: " + teh.mTm.mVelocity + " Odometer: " + teh.mTm.mOdometer + " Engine Hours: " + teh.mTm.mEngineHours + " )");
                if(teh.mTm.mRpm.intValue() > 0) {
                    ConnectionLog.d("ATLAS", "Engine On");
                } else {
                    ConnectionLog.d("ATLAS", "Engine Off\n\n");
                }
            } else {
                processHistoricData(teh, geoloc);
                ConnectionLog.d("ATLAS", "" + teh.mTm.mRpm + " Speed: " + teh.mTm.mVelocity + " Odometer: " + teh.mTm.mOdometer + " Engine Hours: " + teh.mTm.mEngineHours + " )");
            }

            // Only a started unidentified sync (historic events) is reported complete.
            if(mAtlasRecordCount > 5 && mUnidentifiedStarted) {
                if(mCallback != null) {
                    // Reached on the 6th live event after the latest historic one. For example,
                    // history followed by six live events reports the collected records and closes
                    // the sync.
                    mCallback.onUnIdentifiedLogCompleted(mBatchData, mRecordsCount, false);
                    mBatchData = new ArrayList<EldBatchData>();
                    mAtlasRecordCount = 0;
                    mUnidentifiedStarted = false;
                    ConnectionLog.d("ATLAS", "UnIdentified Log Completed");
                }

            }
        }
    };

    /**
     * Each historic event announces the sync if it is not yet open and resets the live count, then
     * adds a record built from the event's position, date, time, odometer, RPM, hours and speed.
     */
    private void processHistoricData(TelemetryEventHandler teh, GeolocParam geoloc) {
        Log.i("ATLAS", "Processing UD Logs");
        mAtlasRecordCount = 0;
        if(!mUnidentifiedStarted) {
            mUnidentifiedStarted = true;
            mCallback.onUnIdentifiedSyncStarted();
        }
        String date = parseDateFromAtlas(teh.mTm.mDateTime.toString());
        String time = parseTimeFromAtlas(teh.mTm.mDateTime.toString());
        EldBatchData eldBatchData = new EldBatchData(geoloc.latitude.doubleValue(), geoloc.longitude.doubleValue(), date, time, teh.mTm.mOdometer.intValue(),
                teh.mTm.mRpm.intValue(), teh.mTm.mEngineHours.intValue(), teh.mTm.mVelocity.intValue() );
        mCallback.newBatchFound(eldBatchData);
        // Creates the list if no earlier path has, so historic events received before any other
        // sync still have a list to join.
        if(mBatchData == null) {
            mBatchData = new ArrayList<EldBatchData>();
        }
        mBatchData.add(eldBatchData);
    }

    /**
     * Live events go straight to the callback. The engine counts as running when RPM is above
     * zero, and each live event moves the sync toward its close.
     */
    private void processAtlasRealtimeLog(TelemetryEventHandler teh, GeolocParam geoloc) {
        DeviceInfo pi = TrackerService.getInstance().getDeviceInfo();
        if (mCallback != null) {
            mCallback.onOdometer(teh.mTm.mOdometer.doubleValue());
            mCallback.onVelocity(teh.mTm.mVelocity.doubleValue());
            mCallback.onEngineHours(teh.mTm.mEngineHours.doubleValue());
            mCallback.onLocation(geoloc.latitude.doubleValue(), geoloc.longitude.doubleValue());
            if (pi != null) {
                mCallback.onSerialKey(pi.SN);
                ConnectionLog.d("ATLAS", "\nProduct: " + pi.product + "\nFirmware: " + pi.mvi.toString() + "" + pi.bvi.toString());
            }
            mCallback.onEngine((teh.mTm.mRpm.intValue() > 0) ? true : false);
            mAtlasRecordCount++;
            mPT30Odometer = teh.mTm.mOdometer.doubleValue();
        }
    }
    /**
     * Turns the tracker's date-time text into the MM-dd-yyyy form that EldBatchData dates use
     * elsewhere in this class. A null input returns null.
     */
    private static String parseDateFromAtlas(String dateTime){
        if(dateTime == null)
            return null;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd-yyyy");
        Date date = null;
        try {
            date = sdf.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return sdf2.format(date);

    }

    private static String parseTimeFromAtlas(String dateTime){
        if(dateTime == null)
            return null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("");
        Date date = null;
        try {
            date = sdf.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return sdf2.format(date);
    }

    /**
     * Must be given the same receiver context that enableAtlas registered with.
     */
    public void unregisterTrackerObserver(Service service) {
        service.unregisterReceiver(mTrackerObserver);
    }

    /**
     * The VIN from a device-info reply is forwarded only when it is not empty. A timeout is only
     * logged.
     */
    StatusHandler deviceInfoHandler = new StatusHandler() {
        public void onRecv(Context ctx, BaseStatus status) {

            String DeviceVinNumber = status.getValue(BaseStatus.Key.VIN);
            if(!TextUtils.isEmpty(DeviceVinNumber)) {
                mCallback.onVIN(DeviceVinNumber);
                Log.d("ATLAS", "" + DeviceVinNumber);
                String DeviceLicenceNumber = status.getValue(BaseStatus.Key.FN);
                Log.d("ATLAS", "" + DeviceLicenceNumber);
            }
        }
        public void onError(Context ctx) {
            Log.e("ATLAS", "Timeout: Failed to update VIN after Engine ON! ");
        }
    };

    /**
     * Writes the override odometer to the tracker as an integer. The value is divided by
     * 0.62137119 and truncated: for example, 100.0 gives 160. A null value writes 0.
     */
    public static void setOverrideOdometerToPacificTrack(Double odometer, PT30OdometerWriteSuccessListener pt30OdometerWriteSuccessListener) {
        String overrideOdo;
        if(odometer != null) {
            overrideOdo = "" + (new Double(odometer.doubleValue()/0.62137119)).intValue();
        } else {
            overrideOdo = "" + (new Double(0)).intValue();
        }
        SetSystemVar cmd = new SetSystemVar();
        cmd.setVar("OO", overrideOdo);

        // The listener is called only when the tracker answers within 2 s; a timeout is only
        // logged.
        TrackerService.getInstance().sendRequest(cmd, new StatusHandler() {
            public void onRecv(Context ctx, BaseStatus status) {
                Log.d("ATLAS",status.toString());
                ConnectionLog.d("ATLAS", "Override odometer is set to " + overrideOdo + " on hardware: " + TrackerService.getInstance().getDeviceInfo().SN);
                pt30OdometerWriteSuccessListener.onWriteSuccess("Override odometer is set to " + overrideOdo + " on hardware: " + TrackerService.getInstance().getDeviceInfo().SN);
            }
            public void onError(Context ctx) {
                ConnectionLog.d("ATLAS", "setOverrideOdometerToPacificTrack PT30_onError");
            }
        }, 2*1000);
    }

    /**
     * Reads the override odometer with a 2 s timeout. An answer or a timeout ends the per-event
     * checks by setting mPT30OdoOffsetCheckDone.
     */
    public void getOverrideOdometerFromPacificTrack() {
        GetSystemVar cmd = new GetSystemVar("OO");
        TrackerService.getInstance().sendRequest(cmd, new StatusHandler() {
            public void onRecv(Context ctx, BaseStatus status) {
                Log.d("ATLAS",status.toString());
                Log.d("ATLAS", "getOverrideOdometerFromPacificTrack PT30_onReceive");
                // When the reply carries the expected key, the value is parsed with Double.valueOf
                // and reported as valid. Otherwise 0.0 is reported as not valid.
                if(status != null  && status.getKV() != null && status.getKV().containsKey("")) {
                    mPT30OdoOffsetCheckDone = true;
                    mOnPT30Data.onReadOverrideOdo(Double.valueOf((String) status.getKV().get("")), true);
                } else {
                    mPT30OdoOffsetCheckDone = true;
                    mOnPT30Data.onReadOverrideOdo(0.0d, false);
                }
            }
            public void onError(Context ctx) {
                ConnectionLog.d("ATLAS", "getOverrideOdometerFromPacificTrack PT30_onError");
                mPT30OdoOffsetCheckDone = true;
                mOnPT30Data.onReadOverrideOdo(0.0d, false);
            }
        }, 2*1000);
    }

    /**
     * The tamper check for the GATT, IOSIX and TrackerService paths. It uses the same stale-link
     * rule as mCheckTamper but only grades the four parameters, because these paths have no
     * command queue.
     */
    private Runnable mGattDeviceTamperedCheck = new Runnable() {
        @Override
        public void run() {
            if (System.currentTimeMillis() - mLastMessageTime > MAX_DELAY) {
                synchronized (EldApplication.this) {
                    if (mConnectionState == ConnectionState.Connected) {
                        mConnectionState = ConnectionState.Tampered;
                        if (mCallback != null) {
                            mCallback.notifyNewState(mConnectionState);
                        }
                    }
                }
            }
            if (mConnectionState == ConnectionState.Connected) {
                initLastMessageTime();
                processTimeAndMessage(mLastOdometerTime, ParamType.ODOMETER);
                processTimeAndMessage(mLastEngineTime, ParamType.ENGINE);
                processTimeAndMessage(mLastSpeedTime, ParamType.SPEED);
                processTimeAndMessage(mLastEngineHoursTime, ParamType.ENGINE_HOURS);
            }
        }
    };

    /**
     * True for totals at or above MAX_ODO_VALUE; such J1939 distance readings are dropped.
     */
    private boolean isInvalidOdometer(long odoValue) {
        return odoValue >= MAX_ODO_VALUE;
    }

    /**
     * Controller-path sync states. REQ_COUNT re-sends the count request. REQ_COUNT_SUCCESS waits
     * with no sync. BATCH_PROCESSING re-sends the batch request after 30 s without records.
     * BATCH_PROCESS_COMPLETED drops further records.
     */
    private enum UnIdentifiedProcessStates {
        REQ_COUNT,
        REQ_COUNT_SUCCESS,
        BATCH_PROCESSING,
        BATCH_PROCESS_COMPLETED
    }

    private UnIdentifiedProcessStates uniIdentifiedCurrentState = UnIdentifiedProcessStates.REQ_COUNT;

    /**
     * IDLE until sendDigitalOdometerRequest sets REQUEST_SENT. REQUEST_COMPLETED comes 5 s after
     * the write is sent and turns on digital odometer reporting.
     */
    private enum DigitalOdometerStates {
        IDLE , REQUEST_SENT , REQUEST_COMPLETED
    }

    private DigitalOdometerStates mDigitalOdometerState = DigitalOdometerStates.IDLE;

    TrackerStateObserver mTrackerObserver = new TrackerStateObserver();

    /**
     * Odometer protocol picked by setSimmaProtocol, or forced to OBD2 by enableOBD2. It decides
     * which distance readings are reported and which odometer requests the tamper check refreshes.
     */
    private enum SimmaProtocol {
        J1708(""),
        J1903_HIGH("J1903_HIGH"),
        J1903_LOW(""),
        OBD2("");

        private final String name;

        SimmaProtocol(String s) {
            name = s;
        }

        /**
         * Returns the label given to the constructor, not the constant name. The CONNECTION_ODO
         * logs print this label.
         */
        public String toString() {
            return this.name;
        }

        /**
         * Maps a constant name to its protocol and returns null for any other string. A null
         * argument throws, because Java's switch on a String throws NullPointerException for null.
         */
        public static SimmaProtocol getProtocol(String name) {
            switch (name) {
                case "J1903_HIGH":
                    return J1903_HIGH;
                case "J1903_LOW":
                    return J1903_LOW;
                case "J1708":
                    return J1708;
                case "OBD2":
                    return OBD2;
            }
            return null;
        }
    }
}
