/*
 * Keeps one text log per malfunction type under external storage and caches each File in a static
 * field. A call to d resolves the file through getLogFile, which creates a missing file with a
 * device info header. It then appends a timestamped line and echoes the same text to Logcat. The
 * ViolationType overloads go through mMalfnTypeMap and ignore unmapped types. setAppVersion has to
 * run before a file is created for its header to carry those values. mailLog shares a file through
 * an Android send intent.
 */
package com.syrabex.gorillatracks.services.eld.malfunctions.logging;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A helper class to log the Malfunction events in a txt file.
 */
public class MalfunctionLog {

    /**
     * Ends each entry written by appendLog.
     */
    private static final String NEW_LINE = System.getProperty("line.separator");

    private static final String EXTENSION = ".txt";
    public static final String FOLDER_LOGS = "logs";
    /**
     * Path relative to the external storage root. It is built once when the class loads.
     */
    private static final String mLogFilePath = "/Android/data/"
            + System.getProperty("packagename") + "/files/" + FOLDER_LOGS + "/";

    /**
     * Each field is null until the first getLogFile call for its type. It is replaced when the
     * file it points to no longer exists.
     */
    private static File mDataTransferMalFnLog;
    private static File mDataRecMalFnLog;
    private static File mPowerMalFnLog;
    private static File mEngSyncMalFnLog;
    private static File mPositionMalFnLog;

    /**
     * These values go into the header only when a file is first created. Set them before the
     * first log line.
     */
    private static String APP_VERSION;
    private static String BUILD_TYPE;
    /**
     * Written as 0 in headers created before setAppVersion runs.
     */
    private static int HARDWARE_DEVICE_KEY = 0;
    private static String ELD_AUTH_VALUE;
    private static String SERIAL_KEY;

    /**
     * Only headers written after this call use these values. Files that already exist keep their
     * old header.
     */
    public static void setAppVersion(String appVersion, String buildType, int hardwareDeviceKey, String eldAuthValue, String serialKey) {
        APP_VERSION = appVersion;
        MalfunctionLog.BUILD_TYPE = buildType;
        HARDWARE_DEVICE_KEY = hardwareDeviceKey;
        ELD_AUTH_VALUE = eldAuthValue;
        SERIAL_KEY = serialKey;
    }

    public static String getBuildType() {
        return BUILD_TYPE;
    }

    /**
     * Unmapped ViolationType values make d do nothing and make getLogFile return null.
     */
    private static final Map<ViolationType, MalfunctionLogType> mMalfnTypeMap = new HashMap<>();

    static {
        // One entry for each of the five log types handled in getLogFile's switch.
        mMalfnTypeMap.put(ViolationType.DATA_RECORDING_COMPLIANCE_MALFUNCTION, MalfunctionLogType.DATA_RECORDING_COMPLIANCE_MALFUNCTION);
        mMalfnTypeMap.put(ViolationType.POWER_COMPLIANCE_MALFUNCTION, MalfunctionLogType.POWER_COMPLIANCE_MALFUNCTION);
        mMalfnTypeMap.put(ViolationType.ENGINE_SYNCHRONIZATION_COMPLIANCE_MALFUNCTION, MalfunctionLogType.ENGINE_SYNCHRONIZATION_COMPLIANCE_MALFUNCTION);
        mMalfnTypeMap.put(ViolationType.POSITIONING_COMPLIANCE_MALFUNCTION, MalfunctionLogType.POSITIONING_COMPLIANCE_MALFUNCTION);
        mMalfnTypeMap.put(ViolationType.DATA_TRANSFER_COMPLIANCE_MALFUNCTION, MalfunctionLogType.DATA_TRANSFER_COMPLIANCE_MALFUNCTION);
    }

    /**
     * Only called when the cached file is missing, so the header is written then; appendLog checks
     * the size on every line. Failures of mkdirs or createNewFile are ignored. appendLog then
     * drops lines, because the file does not exist.
     */
    private static File createLogFile (MalfunctionLogType logType) {

        String path = mLogFilePath + logType.getLogName() + EXTENSION;
        // The same relative path is resolved under Environment.getExternalStorageDirectory().
        File logFile = new File(Environment.getExternalStorageDirectory(), path);
        // A file left from an earlier run is reused without writing a new header.
        if (!logFile.exists()) {
            try {
                //noinspection ResultOfMethodCallIgnored
                logFile.getParentFile().mkdirs();
                //noinspection ResultOfMethodCallIgnored
                logFile.createNewFile();
                // Runs only after createNewFile, because appendLog skips files that do not exist.
                logDeviceInfo(logFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Also checks a reused file, so an oversized file from an earlier run is emptied before
        // use.
        validateFileSize(logFile);

        return logFile;
    }

    private static void validateFileSize(File logFile) {

        long length = logFile.length();
        // Integer division rounds down to whole MiB. For example, 6,000,000 bytes gives 5 and is
        // kept, while 6,291,456 bytes gives 6 and is cleared.
        length = length / 1048576; // in mb

        if (length > 5) {
            clearLogFile(logFile);
        }
    }

    private static void clearLogFile(File logFile) {
        PrintWriter writer;
        try {
            // Opening a PrintWriter on the file truncates it to zero length. No header is written
            // again after clearing.
            writer = new PrintWriter(logFile);
            writer.print("");
            writer.close();
        } catch (FileNotFoundException e) {
            // The file is left unchanged, and only the error goes to Logcat.
            Log.e(MalfunctionLog.class.getSimpleName(), e.getMessage());
        }
    }

    /**
     * A null file from getLogFile makes appendLog return at once, but the Logcat line is still
     * written with the title as its tag.
     */
    public static void d(MalfunctionLogType logType, String title, String message) {
        File logFile = getLogFile(logType);
        appendLog(logFile, title + " : " + message);

        Log.d(title, message);
    }

    public static void d(ViolationType type, String title, String message) {

        // An unmapped type is dropped before any logging, Logcat included.
        if (!mMalfnTypeMap.containsKey(type)) {
            return;
        }

        d(mMalfnTypeMap.get(type), title, message);
    }

    private static void logDeviceInfo(File logFile) {
        // Each header line goes through appendLog, so it carries a timestamp like any other entry.
        appendLog(logFile, "Model" + " : " + Build.MODEL);
        appendLog(logFile, "Brand" + " : " + Build.BRAND);
        appendLog(logFile, "Product" + " : " + Build.PRODUCT);
        appendLog(logFile, "Device" + " : " + Build.DEVICE);
        appendLog(logFile, "Codename" + " : " + Build.VERSION.CODENAME);
        appendLog(logFile, "Release" + " : " + Build.VERSION.RELEASE);
        appendLog(logFile, "App Version" + " : " + APP_VERSION);
        appendLog(logFile, "Build Type" + " : " + BUILD_TYPE);
        appendLog(logFile, "Hardware Device" + " : " + HARDWARE_DEVICE_KEY);
        // The extra \n plus NEW_LINE leaves a blank line before the serial key.
        appendLog(logFile, "Eld authValue" + " : " + ELD_AUTH_VALUE + "\n");
        appendLog(logFile, "Hardware Serial Key" + " : " + SERIAL_KEY);

        // The SOC fields exist only from API 31, so older devices get no SOC lines.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Check for API 31
            appendLog(logFile, "SOC Model" + ": " + Build.SOC_MODEL);
            appendLog(logFile, "SOC Manufacturer" + ": " + Build.SOC_MANUFACTURER);
        }
    }

    /**
     * Static synchronized, so whole lines from different threads never interleave. A missing file
     * makes the line be dropped silently, and the writer is reopened for every line. A file past
     * the size limit is cleared first.
     */
    private static synchronized void appendLog(File logFile, String message) {
        if(logFile == null || !logFile.exists()) {
            return;
        }
        validateFileSize(logFile);
        // Append mode keeps the existing content. try-with-resources closes the writer after each
        // line.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            // Each line reads as the time in yyyy-MM-dd HH:mm:ss, then " : ", then the message
            // passed in.
            writer.append(String.
                    format("%s : %s%s", getLogTime(), message, NEW_LINE));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the same class lock as appendLog. getLogFile first recreates a missing file with a
     * header, and that new file is the one deleted. The next getLogFile sees exists() false and
     * creates it again.
     */
    public static synchronized boolean deleteLogFile(MalfunctionLogType logType) {
        File logFile = getLogFile(logType);
        return logFile != null && logFile.exists() && logFile.delete();
    }

    /**
     * Each case follows the same pattern: keep the cached file while it exists, otherwise create
     * it and store the result. Unlike appendLog, this method is not synchronized.
     */
    public static File getLogFile(MalfunctionLogType logType) {

        switch (logType) {
            case POWER_COMPLIANCE_MALFUNCTION:
                if (!isValidFile(mPowerMalFnLog))
                    mPowerMalFnLog = createLogFile(logType);

                return mPowerMalFnLog;
            case DATA_RECORDING_COMPLIANCE_MALFUNCTION:
                if (!isValidFile(mDataRecMalFnLog))
                    mDataRecMalFnLog = createLogFile(logType);

                return mDataRecMalFnLog;
            case ENGINE_SYNCHRONIZATION_COMPLIANCE_MALFUNCTION:
                if (!isValidFile(mEngSyncMalFnLog))
                    mEngSyncMalFnLog = createLogFile(logType);

                return mEngSyncMalFnLog;
            case POSITIONING_COMPLIANCE_MALFUNCTION:
                if (!isValidFile(mPositionMalFnLog))
                    mPositionMalFnLog = createLogFile(logType);

                return mPositionMalFnLog;
            case DATA_TRANSFER_COMPLIANCE_MALFUNCTION:
                if (!isValidFile(mDataTransferMalFnLog))
                    mDataTransferMalFnLog = createLogFile(logType);

                return mDataTransferMalFnLog;
            default:
                // Only reached for a log type without a case, and appendLog drops writes to it.
                return null;
        }
    }

    /**
     * A file deleted outside this class counts as invalid, which triggers re-creation.
     */
    private static boolean isValidFile(File file) {
        return file != null && file.exists();
    }

    /**
     * The device info block is written once, when getLogFile creates the file.
     */
    public static File getLogFile(ViolationType type) {

        if (!mMalfnTypeMap.containsKey(type)) {
            return null;
        }

        return getLogFile(mMalfnTypeMap.get(type));
    }

    /**
     * Does nothing when there is no log file. Otherwise the user picks the sending app from a
     * chooser, which reads the file through the app's FileProvider.
     */
    public static void mailLog(Context context, MalfunctionLogType type) {

        // getLogFile creates a missing file, so the check below stops only on a null return or a
        // failed creation.
        File attachment = getLogFile(type);

        if (attachment == null || !attachment.exists()) {
            return;
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "GorillaTracks Malfunction Log");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "PFA");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                "malfunction-logs@example.com"
        });
        // The authority is the package name plus ".fileprovider". getUriForFile throws
        // IllegalArgumentException for a file outside that provider's configured paths.
        emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
                context.getPackageName() + ".fileprovider", attachment));
        // Lets the chosen app read the content URI without storage permission.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.setType("text/plain");

        context.startActivity(Intent.createChooser(emailIntent, "Select App"));
    }

    private static String getLogTime() {

        SimpleDateFormat dateFormat;
        // A new formatter on each call means no SimpleDateFormat instance is shared between
        // threads.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        // Timestamps come from RulesHolder's calendar rather than directly from the system clock.
        return dateFormat.format(RulesHolder.getInstance().getCalendar().getTime());
    }
}
