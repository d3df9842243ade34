/*
 * Gives Robolectric media behaviour that the app relies on. scanFile turns each MP3's tags into a
 * row through addTrack, which goes through MediaHost.add so the row also gets its file path. The
 * picture shadows read straight from files. MediaHost sits at MediaStore.AUTHORITY in front of the
 * provider registered there before; it forwards reads and writes to that provider and adds its own
 * delete and call.
 */
package com.evtelix.apps.tobejashbekhoun;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The phone's media scanner (host part, registered in robolectric.properties with the pictures
 * and retriever shadows below): reads each file's ID3 tags with jaudiotagger into Robolectric's
 * media provider and calls the listener back.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    /**
     * Each path is handled on its own, and a non-null callback hears about every one. A file whose
     * tags can't be read, such as an empty file, only logs the exception and reports a null Uri.
     * dateModified is in seconds, so a lastModified of 5000500 ms is stored as 5000.
     */
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            Uri uri = null;
            try {
                File file = new File(path);
                Tag tag = AudioFileIO.read(file).getTag();
                uri = addTrack(path, tag.getFirst(FieldKey.TITLE), tag.getFirst(FieldKey.ARTIST),
                        file.lastModified() / 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }

    /** A MediaStore audio row at path. */
    static Uri addTrack(String path, String title, String artist, long dateModified) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DATE_MODIFIED, dateModified);
        // The MIME type is fixed at audio/mpeg, whatever the file holds.
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        return MediaHost.add(ShadowContentResolver.getProvider(audio), audio, values, path);
    }

    /** The phone's MediaStore.Images.Media.getBitmap decodes the picture; Robolectric's gives a blank one. */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowImagesMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // The stream is closed either way. A picture BitmapFactory can't decode gives null,
            // and an IOException from opening the Uri reaches the caller.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** The phone's MediaMetadataRetriever returns the file's embedded picture; Robolectric's returns none. */
    @Implements(MediaMetadataRetriever.class)
    public static class ShadowRetriever extends ShadowMediaMetadataRetriever {
        private String path;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            // The super call keeps Robolectric's own handling of the source. The path is kept so
            // that getEmbeddedPicture can open the file itself.
            super.setDataSource(path);
            this.path = path;
        }

        @Implementation
        protected byte[] getEmbeddedPicture() {
            try {
                // Any failure gives null. That includes a file with no tag, an unreadable file,
                // and a call before setDataSource, when path is still null.
                Artwork art = AudioFileIO.read(new File(path)).getTag().getFirstArtwork();
                return art == null ? null : art.getBinaryData();
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Robolectric's media provider with what the phone's does besides: a delete by selection on a
     * collection Uri, and the "scan_file" call (file Uris handed to a camera become content Uris).
     * Its insert takes no _data, so a row gets its path by an update of that row.
     */
    public static final class MediaHost extends ContentProvider {
        /**
         * Captured while this object is constructed, before create registers it under the same
         * authority, so this is the earlier provider and never this wrapper.
         */
        private final ContentProvider media = ShadowContentResolver.getProvider(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

        static void install() {
            Robolectric.buildContentProvider(MediaHost.class).create(MediaStore.AUTHORITY);
        }

        /**
         * Works on any provider: addTrack passes whatever serves the audio Uri, and call passes
         * media.
         */
        static Uri add(ContentProvider provider, Uri collection, ContentValues values, String path) {
            Uri uri = provider.insert(collection, values);
            ContentValues data = new ContentValues();
            data.put(MediaStore.MediaColumns.DATA, path);
            provider.update(uri, data, null, null);
            return uri;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return media.query(uri, projection, selection, args, order);
        }

        @Override
        public String getType(Uri uri) {
            return media.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return media.insert(uri, values);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return media.update(uri, values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes by selection one row at a time. The matching _IDs are queried on the
            // collection Uri and each is deleted as collection/id, so if rows 3 and 7 match, two
            // single-row deletes run and the count is 2.
            int count = 0;
            try (Cursor rows = media.query(uri, new String[]{MediaStore.MediaColumns._ID}, selection, args, null)) {
                while (rows.moveToNext()) {
                    count += media.delete(ContentUris.withAppendedId(uri, rows.getLong(0)), null, null);
                }
            }
            return count;
        }

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // The method name is not checked, so every call is handled as a scan. The path
            // argument becomes a row in the external files collection named after the file, and
            // that row's content Uri is returned under Intent.EXTRA_STREAM.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, add(media, MediaStore.Files.getContentUri("external"), values, path));
            return out;
        }
    }
}
