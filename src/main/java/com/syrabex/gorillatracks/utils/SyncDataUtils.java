/*
 * Image helpers: a blocking download through one shared OkHttp client into a fresh file named by
 * FilesHelper, and display of a remote image through Picasso. downloaImage executes its call
 * synchronously, so it has to run off the main thread, where Android rejects network calls.
 */
package com.syrabex.gorillatracks.utils;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.syrabex.gorillatracks.services.FilesHelper;

import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SyncDataUtils {

    private static final OkHttpClient sClient = new OkHttpClient();

    /** Downloads an image into the app's images folder; returns the new file's name, or null on failure. */
    public static String downloaImage(Context context, String url) {
        // The name is taken before the request so that both failure paths can delete the file,
        // which the output stream has already created by then.
        String fileName = FilesHelper.getFileName();
        try (Response response = sClient.newCall(new Request.Builder().url(url).build()).execute();
             FileOutputStream out = new FileOutputStream(FilesHelper.getFileByName(context, fileName))) {
            // A non-2xx status or a missing body counts as a failure, and the empty file is
            // removed.
            if (!response.isSuccessful() || response.body() == null) {
                Log.e("SyncDataUtils", "Download of " + url + " failed: " + response.code());
                FilesHelper.getFileByName(context, fileName).delete();
                return null;
            }
            // bytes() reads the whole body into memory before the single write.
            out.write(response.body().bytes());
            return fileName;
        } catch (IOException | IllegalArgumentException e) {
            Log.e("SyncDataUtils", "Download of " + url + " failed", e);
            FilesHelper.getFileByName(context, fileName).delete();
            return null;
        }
    }

    /** Shows the image at url in view, through Picasso's cache. */
    public static void loadWithPicasso(Context context, ImageView view, String url) {
        Picasso.get().load(url).into(view);
    }
}
