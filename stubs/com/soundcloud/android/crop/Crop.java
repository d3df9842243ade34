package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Stand-in for the soundcloud image cropping library's Crop: builds the request for
 * {@link CropImageActivity} and reads its result.
 */
public class Crop {
    /** Request code the crop result comes back under. */
    public static final int REQUEST_CROP = 6709;
    /** Result code of a failed crop; the error is in the result intent. */
    public static final int RESULT_ERROR = 404;

    static final String EXTRA_ERROR = "error";

    private final Intent intent = new Intent();

    private Crop(Uri source, Uri destination) {
        intent.setData(source);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, destination);
    }

    /** A crop of the image at source, written to destination. */
    public static Crop of(Uri source, Uri destination) {
        return new Crop(source, destination);
    }

    /** Crop to the centred square, which {@link CropImageActivity} always cuts. */
    public Crop asSquare() {
        // No aspect extras are written, unlike the library, which puts a 1:1 aspect into the
        // intent.
        return this;
    }

    /** Starts the crop activity for result {@link #REQUEST_CROP}. */
    public void start(Activity activity) {
        intent.setClass(activity, CropImageActivity.class);
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    /** The cropped image's Uri from a result intent. */
    @SuppressWarnings("deprecation")
    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    /** The failure from a {@link #RESULT_ERROR} result intent. */
    @SuppressWarnings("deprecation")
    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }
}
