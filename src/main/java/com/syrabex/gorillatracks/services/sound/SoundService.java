/*
 * Runs as a started, unbound service that does one job per start command. It first releases any
 * recorder or player, then either records the microphone to an AAC file in an MPEG-4 container or
 * plays an inspection's tracks one after another. It stops itself when input is missing,
 * preparation fails or the tracks run out. While recording, a handler loop reports the elapsed
 * milliseconds once a second, and while playing, each started track reports its one-based number
 * and the count. Both modes run in the foreground, and onDestroy releases everything and reports
 * the waiting state.
 */
package com.syrabex.gorillatracks.services.sound;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.services.utils.NotificationUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Records and plays inspection audio. Recordings are written to the given file name in the app's
 * files folder; the tracks of an inspection are the files named "<inspectionId>_*" there, played
 * in name order. Every change of state goes out through SoundServiceHelper.updateState.
 */
public class SoundService extends Service {

    private static final String TAG = SoundService.class.getSimpleName();
    private static final long POSITION_UPDATE_MS = 1000;
    /**
     * One above the app's main foreground notification id, so this notification does not replace
     * that one.
     */
    private static final int NOTIFICATION_ID = NotificationUtil.FOREGROUND_NOTIFICATION_ID + 1;

    /**
     * Bound to the looper of the thread that creates the service; release removes the position
     * callback, which otherwise re-posts itself forever.
     */
    private final Handler mHandler = new Handler();
    private MediaRecorder mRecorder;
    private long mRecordingStartedAt;
    private MediaPlayer mPlayer;
    private File[] mTracks;

    private final Runnable mUpdatePosition = new Runnable() {
        @Override
        public void run() {
            // The position is measured with elapsedRealtime, so changes to the wall clock do not
            // affect it.
            SoundServiceHelper.updateState(SoundService.this,
                    new FullStateInfo(SystemClock.elapsedRealtime() - mRecordingStartedAt));
            mHandler.postDelayed(this, POSITION_UPDATE_MS);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each new command ends the previous recording or playback first, so a record request
        // during playback stops that playback.
        release();
        switch (SoundServiceHelper.getActionFromIntent(intent)) {
            case RECORD:
                startRecording(SoundServiceHelper.getFileForRecord(intent));
                break;
            case START_PLAYING:
                startPlaying(SoundServiceHelper.getInspectionIdForPlaying(intent));
                break;
            default:
                stopSelf();
        }
        // If the process is killed, the service is not recreated until a new command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        SoundServiceHelper.updateState(this, new FullStateInfo());
        super.onDestroy();
    }

    private void startRecording(String fileName) {
        if (fileName == null) {
            stopSelf();
            return;
        }
        // MediaRecorder needs this order: source, output format, encoder, output file, then
        // prepare.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setOutputFile(new File(getFilesDir(), fileName).getPath());
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "Recording failed: " + e.getMessage());
            stopSelf();
            return;
        }
        // Foreground starts only after prepare succeeds, and the start time is taken right after
        // start, so the first reported position is near 0.
        startForeground(NOTIFICATION_ID, NotificationUtil.getNotificationForForegroundService(this, DriverActivity.class));
        mRecorder.start();
        mRecordingStartedAt = SystemClock.elapsedRealtime();
        // Reports once at once; the runnable then posts itself every POSITION_UPDATE_MS until
        // release removes it.
        mUpdatePosition.run();
    }

    private void startPlaying(Long inspectionId) {
        // The prefix is used only when the id is not null.
        final String prefix = inspectionId + "_";
        mTracks = inspectionId == null ? null
                : getFilesDir().listFiles((dir, name) -> name.startsWith(prefix));
        if (mTracks == null || mTracks.length == 0) {
            stopSelf();
            return;
        }
        // File comparison orders by path name, which gives the order in which the tracks are
        // played.
        Arrays.sort(mTracks);
        startForeground(NOTIFICATION_ID, NotificationUtil.getNotificationForForegroundService(this, DriverActivity.class));
        playTrack(0);
    }

    private void playTrack(int index) {
        if (index >= mTracks.length) {
            stopSelf();
            return;
        }
        mPlayer = new MediaPlayer();
        // The finished player is released before the next one is made, so at most one MediaPlayer
        // exists at a time.
        mPlayer.setOnCompletionListener(player -> {
            releasePlayer();
            playTrack(index + 1);
        });
        try {
            mPlayer.setDataSource(mTracks[index].getPath());
            mPlayer.prepare();
        } catch (IOException e) {
            Log.e(TAG, "Track " + mTracks[index] + " can't be played: " + e.getMessage());
            releasePlayer();
            playTrack(index + 1);
            return;
        }
        mPlayer.start();
        SoundServiceHelper.updateState(this,
                new FullStateInfo(ServiceState.PLAYING, index + 1, mTracks.length));
    }

    private void release() {
        mHandler.removeCallbacks(mUpdatePosition);
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // Stopping before any audio was captured leaves no valid file.
                Log.e(TAG, "Recording stopped empty: " + e.getMessage());
            }
            // Release runs whether or not stop succeeded, and clearing the field makes a second
            // release do nothing.
            mRecorder.release();
            mRecorder = null;
        }
        releasePlayer();
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
