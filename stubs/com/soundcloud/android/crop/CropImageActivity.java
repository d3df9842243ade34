package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the soundcloud image cropping library's crop screen: no UI. It reads the source
 * image (intent data), cuts the centred square (the app asks only for a square), writes it as
 * JPEG to the output Uri (MediaStore.EXTRA_OUTPUT) and finishes with RESULT_OK and the output
 * Uri, or with {@link Crop#RESULT_ERROR} and the error. The source's EXIF orientation tag is
 * copied to a file output, so the caller can still rotate the picture.
 */
public class CropImageActivity extends Activity {
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Uri source = request.getData();
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try {
            if (source == null || output == null) {
                throw new IllegalArgumentException("source and output Uri are required");
            }
            crop(source, output);
            copyOrientation(source, output);
            setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        } catch (Exception e) {
            setResult(Crop.RESULT_ERROR, new Intent().putExtra(Crop.EXTRA_ERROR, e));
        }
        // The activity finishes in onCreate with no screen shown, so the result is never
        // RESULT_CANCELED; the library's screen waits for the user and returns RESULT_CANCELED on
        // cancel.
        finish();
    }

    private void crop(Uri source, Uri output) throws IOException {
        Bitmap image;
        try (InputStream in = open(source)) {
            image = BitmapFactory.decodeStream(in);
        }
        if (image == null) {
            throw new IOException("cannot decode " + source);
        }
        int side = Math.min(image.getWidth(), image.getHeight());
        // The crop is always the largest centred square, whereas the library cuts the rectangle
        // the user positions and can scale it down to a requested maximum size.
        image = Bitmap.createBitmap(image, (image.getWidth() - side) / 2,
                (image.getHeight() - side) / 2, side, side);
        try (OutputStream out = openOutput(output)) {
            if (!image.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("cannot write " + output);
            }
        }
    }

    /** Best effort: a centred crop commutes with the rotation, so the tag stays valid. */
    private void copyOrientation(Uri source, Uri output) {
        if (!"file".equals(output.getScheme())) {
            return;
        }
        try (InputStream in = open(source)) {
            String orientation = new ExifInterface(in).getAttribute(ExifInterface.TAG_ORIENTATION);
            if (orientation != null) {
                ExifInterface exif = new ExifInterface(output.getPath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
                exif.saveAttributes();
            }
        } catch (Exception ignored) {
            // The crop itself succeeded; the picture is only left unrotated.
        }
    }

    private InputStream open(Uri uri) throws FileNotFoundException {
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(new File(uri.getPath()));
        }
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return in;
    }

    private OutputStream openOutput(Uri uri) throws FileNotFoundException {
        if ("file".equals(uri.getScheme())) {
            return new FileOutputStream(new File(uri.getPath()));
        }
        OutputStream out = getContentResolver().openOutputStream(uri);
        if (out == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return out;
    }
}
