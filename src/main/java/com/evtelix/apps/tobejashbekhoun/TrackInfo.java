package com.evtelix.apps.tobejashbekhoun;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Title, artist and album are fixed at construction. Image URL, drawable and view stay null until
 * their setters are called.
 */
public class TrackInfo {
    private String imageUrl;

    private String title;
    private String artist;
    private String album;

    /**
     * Both start null. The getters return null until set.
     */
    private BitmapDrawable drawable = null;
    private ImageView imageView = null;

    public TrackInfo(String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setDrawable(BitmapDrawable d) {
        this.drawable = d;
    }

    public void setImageView(ImageView iv) {
        this.imageView = iv;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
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

    public String getAlbum() {
        return this.album;
    }
}
