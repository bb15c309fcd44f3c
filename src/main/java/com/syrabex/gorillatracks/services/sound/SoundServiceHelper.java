/*
 * Carries the intent protocol between app code and SoundService. Commands go to ACTION_COMMAND,
 * limited to this app's package, and carry a SoundServiceActions ordinal plus an optional file
 * name or inspection id. The service reads them back with getActionFromIntent, getFileForRecord
 * and getInspectionIdForPlaying. State flows the other way as a sticky ACTION_STATUS broadcast
 * built by updateState and decoded by getInfoFromIntent. Enum ordinals are the wire format, so
 * sender and reader must share the same constant order.
 */
package com.syrabex.gorillatracks.services.sound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class SoundServiceHelper {

    /**
     * Command-side keys, read back by the getters further down under the same names.
     */
    private static final String ACTION_COMMAND = "com.app.gorillafleetintelligence.services.sound.SoundService.ACTION_COMMAND";
    private static final String EXTRA_ACTION_TYPE = "com.app.gorillafleetintelligence.services.sound.SoundService.EXTRA_ACTION_TYPE";
    private static final String EXTRA_ACTION_FILENAME = "com.app.gorillafleetintelligence.services.sound.SoundService.EXTRA_ACTION_FILENAME";
    private static final String EXTRA_ACTION_INSPECTION_ID = "com.app.gorillafleetintelligence.services.sound.SoundService.EXTRA_ACTION_INSPECTION_ID";

    /**
     * Status-side keys, written by updateState and read by getInfoFromIntent.
     */
    private static final String ACTION_STATUS = "com.app.gorillafleetintelligence.services.sound.SoundService.ACTION_STATUS";
    private static final String EXTRA_STATE = "com.app.gorillafleetintelligence.services.sound.SoundService.EXTRA_STATE";
    private static final String EXTRA_TRACK_NUMBER = "com.app.gorillafleetintelligence.services.sound.SoundService.EXTRA_TRACK_NUMBER";
    private static final String EXTRA_TRACK_COUNT = "com.app.gorillafleetintelligence.services.sound.SoundService.EXTRA_TRACK_COUNT";
    private static final String EXTRA_TRACK_POSITION = "com.app.gorillafleetintelligence.services.sound.SoundService.EXTRA_TRACK_POSITION";

    /**
     * Sends the ordinal, so reordering SoundServiceActions constants changes which action the
     * service sees.
     */
    public static void doAction(SoundServiceActions actionType, Context context) {
        Intent intent = new Intent(ACTION_COMMAND);
        // setPackage limits the intent to this app, so only its own component can receive it.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_ACTION_TYPE, actionType.ordinal());
        context.startService(intent);
    }

    /**
     * @param fileName file name for writing
     */
    public static void startRecording(String fileName, Context context) {
        Intent recordingIntent = new Intent(ACTION_COMMAND);
        recordingIntent.setPackage(context.getPackageName());
        recordingIntent.putExtra(EXTRA_ACTION_TYPE, SoundServiceActions.RECORD.ordinal());
        recordingIntent.putExtra(EXTRA_ACTION_FILENAME, fileName);
        context.startService(recordingIntent);
    }

    /**
     * Start playing for inspection
     */
    public static void startPlayingTracksOfInspection(Long inspectionId, Context context) {
        Intent intent = new Intent(ACTION_COMMAND);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_ACTION_TYPE, SoundServiceActions.START_PLAYING.ordinal());
        intent.putExtra(EXTRA_ACTION_INSPECTION_ID, inspectionId);
        context.startService(intent);
    }

    /**
     * register listener of sound service state broadcast
     */
    public static void registerStateListener(BroadcastReceiver receiver, Context context) {
        // ACTION_STATUS is sticky, so registering delivers the last state at once; the caller must
        // unregister the receiver later.
        IntentFilter intentFilter = new IntentFilter(ACTION_STATUS);
        context.registerReceiver(receiver, intentFilter);
    }

    /**
     * create FullStateInfo from get extras from intent
     */
    public static FullStateInfo getInfoFromIntent(Intent intent) {
        // A missing state defaults to ordinal 0, and an out-of-range ordinal throws. WAIT yields
        // empty info, RECORDING yields only the position, and any other state yields track number
        // and count.
        ServiceState state = ServiceState.values()[intent.getIntExtra(EXTRA_STATE, 0)];
        if (state == ServiceState.WAIT)
            return new FullStateInfo();
        else if (state == ServiceState.RECORDING)
            return new FullStateInfo(intent.getLongExtra(EXTRA_TRACK_POSITION, 0));
        else {
            return new FullStateInfo(state,
                    intent.getIntExtra(EXTRA_TRACK_NUMBER, 0),
                    intent.getIntExtra(EXTRA_TRACK_COUNT, 0));
        }
    }

    /**
     * send broadcast with current sound service state
     */
    public static synchronized void updateState(Context context, FullStateInfo fullStateInfo) {
        // Writes all four fields whatever the state; the reader picks the ones it needs by state.
        // The sticky send lets receivers that register later still get the latest state.
        Intent intent = new Intent(ACTION_STATUS);
        intent.putExtra(EXTRA_STATE, fullStateInfo.getState().ordinal());
        intent.putExtra(EXTRA_TRACK_NUMBER, fullStateInfo.getTrackNumber());
        intent.putExtra(EXTRA_TRACK_COUNT, fullStateInfo.getTracksCount());
        intent.putExtra(EXTRA_TRACK_POSITION, fullStateInfo.getPosition());
        context.sendStickyBroadcast(intent);
    }

    /**
     * get action type from intent for Sound Service
     */
    public static SoundServiceActions getActionFromIntent(Intent intent) {
        // A null intent, as a restarted service can receive, or a missing action extra maps to
        // DONE.
        if (intent != null && intent.hasExtra(EXTRA_ACTION_TYPE)) {
            return SoundServiceActions.values()[intent.getIntExtra(EXTRA_ACTION_TYPE, 0)];
        }
        return SoundServiceActions.DONE;
    }

    /**
     * get file name from intent extras
     */
    public static String getFileForRecord(Intent intent) {
        if (intent.hasExtra(EXTRA_ACTION_FILENAME)) {
            return intent.getStringExtra(EXTRA_ACTION_FILENAME);
        }
        return null;
    }

    /**
     * get inspectionId from intent extras to play inspection audio files
     */
    public static Long getInspectionIdForPlaying(Intent intent) {
        // Returns null rather than 0 so a missing id is not mistaken for id 0.
        if (intent.hasExtra(EXTRA_ACTION_INSPECTION_ID)) {
            return intent.getLongExtra(EXTRA_ACTION_INSPECTION_ID, 0);
        }
        return null;
    }

    /**
     * call stop sound service
     */
    public static void stop(Context context) {
        // Stops the service by class, while commands address it by action and package.
        context.stopService(new Intent(context, SoundService.class));
    }
}
