/*
 * Holds one audio track's metadata, plus a drawable and an image view that callers attach later.
 * The getters return the stored references as they are, with no checks on the values.
 */
package com.evtelix.apps.tobejashbekhoun;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Title, artist and file path are fixed at construction. Date modified, drawable and view stay
 * null until their setters are called.
 */
public class TrackInfo {
    /**
     * Stored as whatever string the caller supplies; nothing here parses or formats it.
     */
    private String dateModified;

    private String title;
    private String artist;
    private String filePath;

    private BitmapDrawable drawable = null;
    private ImageView imageView = null;

    public TrackInfo(String title, String artist, String filePath) {
        this.title = title;
        this.artist = artist;
        this.filePath = filePath;
    }

    public String getDateModified() {
        return dateModified;
    }

    /**
     * Replaces any earlier drawable; passing null clears it.
     */
    public void setDrawable(BitmapDrawable d) {
        this.drawable = d;
    }

    public void setImageView(ImageView iv) {
        this.imageView = iv;
    }

    public void setDateModified(String dateModified) {
        this.dateModified = dateModified;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public BitmapDrawable getDrawable() {
        return this.drawable;
    }

    public ImageView getImageView() {
        return this.imageView;
    }

    public String getFilePath() {
        return this.filePath;
    }
}
