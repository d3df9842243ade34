/*
 * Saves a cover bitmap as a PNG in the app's private files folder, then embeds it, with the title
 * and artist, in an MP3's ID3 tag using the jaudiotagger library. All the work runs in one try
 * block, and commit is the last step, so the MP3 is written only if every earlier step succeeded.
 */
package com.evtelix.apps.tobejashbekhoun;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

public class Mp3TagWriter {

    /**
     * Replaces the file's whole ID3v2 tag with a new v2.3 tag, so earlier v2 fields are dropped.
     * title fills both title and album. Any failure is printed and not reported to the caller.
     */
    public static void writeTags(Context context, String path, Bitmap cover, String title, String artist){
        try {
            File mp3File = new File(path);
            // Every call uses the same art.png path, so each call overwrites the image from the
            // call before.
            File artFile = new File(context.getFilesDir(), "art.png");
            OutputStream outputStream = new FileOutputStream(artFile);
            // PNG is lossless, so the quality value 0 has no effect. The stream is closed before
            // the file is read back as artwork.
            cover.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
            outputStream.flush();
            outputStream.close();
            MP3File f = (MP3File)AudioFileIO.read(mp3File);
            Artwork artwork = ArtworkFactory.createArtworkFromFile(artFile);
            AbstractID3v2Tag tag = new ID3v23Tag();
            tag.setField(FieldKey.ORIGINAL_ARTIST, artist);
            tag.setField(FieldKey.ARTIST, artist);
            tag.setField(FieldKey.ALBUM_ARTIST, artist);
            tag.setField(FieldKey.TITLE, title);
            tag.setField(FieldKey.ALBUM, title);
            tag.setField(FieldKey.ENCODER,"To Bejash Bekhoun App");
            tag.setField(artwork);
            // setID3v2Tag replaces the tag only in memory; commit then writes it to the file at
            // path.
            f.setID3v2Tag(tag);
            f.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
