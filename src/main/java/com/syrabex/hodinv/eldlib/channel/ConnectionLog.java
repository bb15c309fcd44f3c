/*
 * Static logging helpers. Each level method sends the line to logcat, then write appends it with a
 * timestamp, level and tag to the file in getFolder(). write is synchronized on the class, so
 * concurrent callers append whole lines and only one of them rotates the file. A file larger than
 * MAX_SIZE is zipped into the archive before the next append, replacing any earlier archive, and
 * is then deleted.
 */
package com.syrabex.hodinv.eldlib.channel;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The app's connection log: every line goes to logcat and to the rolling file connection-log.log
 * in the app's external files folder. When the file passes MAX_SIZE its content is archived as
 * connection-log-1.log.zip and a new file is started; ConnectionLogSyncWorker uploads both.
 */
public class ConnectionLog {

    public static final String LOG_FILE = "connection-log.log";
    public static final String ARCHIVE_FILE = "connection-log-1.log.zip";
    /**
     * 1024 * 1024 = 1048576 bytes. The test is strictly greater than, so rotation happens on the
     * first write after the file exceeds this size.
     */
    static final long MAX_SIZE = 1024 * 1024;

    /**
     * Writes one info line under the tag APP; nothing is stored.
     */
    public static void setAppVersion(String appVersion, String buildType, int hardwareDeviceKey,
                                     String deviceAddress, String serialKey) {
        i("APP", appVersion + " " + buildType + " hw=" + hardwareDeviceKey + " eld=" + deviceAddress
                + " sn=" + serialKey);
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" for logcat; the file line gets
        // the same text through string concatenation.
        Log.d(tag, String.valueOf(msg));
        write("D", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        write("E", tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        write("I", tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
        write("V", tag, msg);
    }

    /** Raw J1587 bus values the ELD library reads. */
    public static void writeJ1587Log(String msg) {
        d("J1587", msg);
    }

    /**
     * The path is the external storage root, then Android/data/, then the value of the packagename
     * system property, then files/.
     */
    static File getFolder() {
        return new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
                + System.getProperty("packagename") + "/files/");
    }

    private static synchronized void write(String level, String tag, String msg) {
        File folder = getFolder();
        // If the folder is missing and cannot be created, the line is dropped from the file;
        // logcat already has it.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return;
        }
        File log = new File(folder, LOG_FILE);
        try {
            if (log.length() > MAX_SIZE) {
                archive(log, new File(folder, ARCHIVE_FILE));
            }
            try (PrintWriter out = new PrintWriter(new FileWriter(log, true))) {
                // A new formatter for each line uses the device's default time zone, unlike the
                // UTC dates in decoded records.
                out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                        + " " + level + "/" + tag + ": " + msg);
            }
        } catch (IOException e) {
            // IO errors are reported only to logcat and are not rethrown to the caller.
            Log.e("ConnectionLog", "Cannot write the connection log", e);
        }
    }

    /**
     * Stores the whole log as one entry named LOG_FILE, copying it in 8 KiB chunks. Both streams
     * close before the log is deleted. If the copy throws, the delete is skipped and the exception
     * reaches write's catch.
     */
    private static void archive(File log, File archive) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
             FileInputStream in = new FileInputStream(log)) {
            zip.putNextEntry(new ZipEntry(LOG_FILE));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                zip.write(buffer, 0, read);
            }
            zip.closeEntry();
        }
        log.delete();
    }
}
