package com.syrabex.gorillatracks.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.syrabex.gorillatracks.services.image.ImageModificationOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import io.reactivex.Observable;

/**
 * Files the app keeps: receipt and inspection images with their thumbnails in the app's files
 * folder, and the temporary log archive next to the connection log.
 */
public class FilesHelper {

    private static final int THUMB_SIZE = 256;
    private static final int IMAGE_SIZE = 1600;

    public static File getFileByName(Context context, String fileName) {
        File folder = new File(context.getFilesDir(), "images");
        folder.mkdirs();
        return new File(folder, fileName);
    }

    public static File getFullImageTempFile(Context context) {
        return getFileByName(context, "temp_full_image.jpg");
    }

    public static String getFileName() {
        return UUID.randomUUID() + ".jpg";
    }

    public static Uri getImageThumb(Context context, String fileName) {
        return Uri.fromFile(getThumbFile(context, fileName));
    }

    /** Writes a JPEG thumbnail (longest side at most THUMB_SIZE) of a stored image; no-op if it can't be read. */
    public static void saveThumb(Context context, String fileName) {
        Bitmap bitmap = decodeScaled(getFileByName(context, fileName), THUMB_SIZE);
        if (bitmap == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(getThumbFile(context, fileName))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            Log.e("FilesHelper", "Cannot save the thumbnail of " + fileName, e);
        }
    }

    /** Moves a photo to fileName among the stored images, scaled down to at most IMAGE_SIZE on its longest side. */
    public static Observable<ImageModificationOptions> renameResizeImageFile(Context context, File file, String fileName,
                                                                            ImageModificationOptions options) {
        return Observable.fromCallable(() -> {
            Bitmap bitmap = decodeScaled(file, IMAGE_SIZE);
            if (bitmap == null) {
                throw new IOException("Not an image: " + file);
            }
            File target = getFileByName(context, fileName);
            try (FileOutputStream out = new FileOutputStream(target)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            file.delete();
            options.setImageFile(target);
            return options;
        });
    }

    /** The image in file, sampled down by powers of two until its longest side is at most maxSize; null if unreadable. */
    private static Bitmap decodeScaled(File file, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    public static void deleteTempCompressedLogFile(String fileName) {
        new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
                + System.getProperty("packagename") + "/files/" + fileName).delete();
    }

    private static File getThumbFile(Context context, String fileName) {
        File folder = new File(context.getFilesDir(), "thumbs");
        folder.mkdirs();
        return new File(folder, fileName);
    }
}
