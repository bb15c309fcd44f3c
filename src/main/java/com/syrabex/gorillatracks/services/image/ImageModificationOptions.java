package com.syrabex.gorillatracks.services.image;

import java.io.File;

/**
 * An image change to make (renaming and resizing a photo), carrying the resulting file once made.
 */
public class ImageModificationOptions {

    private File mImageFile;

    public File getImageFile() {
        return mImageFile;
    }

    public void setImageFile(File imageFile) {
        mImageFile = imageFile;
    }
}
