/*
 * Wraps a file as a multipart form part under partName, carrying the file's name and the given
 * media type.
 */
package com.syrabex.gorillatracks.services.network;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class RetrofitMultipartHelper {

    public static MultipartBody.Part prepareFilePart(String partName, File file, String mediaType) {
        return MultipartBody.Part.createFormData(partName, file.getName(), RequestBody.create(MediaType.parse(mediaType), file));
    }
}
