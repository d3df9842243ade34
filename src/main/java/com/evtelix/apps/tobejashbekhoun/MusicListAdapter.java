/*
 * Backs the track lists: getView binds title, artist and art. Art that a track lacks is decoded on
 * a single background thread, cached on the track, and posted back to the row only if that row
 * still shows the track. filter and the sort methods rebuild or reorder the caller's list from a
 * private snapshot and then refresh the view, while removeMusic takes a track out of both lists.
 * Because sorting also reorders the snapshot, an order chosen during a search survives clearing
 * it.
 */
package com.evtelix.apps.tobejashbekhoun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Rows of the music and archive lists. The activities index the same list they hand in, so
 * sorting and filtering work on that list in place; a full copy is kept to filter from.
 */
public class MusicListAdapter extends BaseAdapter {
    private final Context context;
    private final int rowLayout;
    private final ArrayList<TrackInfo> musicList;
    /**
     * Snapshot taken in the constructor, so tracks added to the caller's list afterwards never
     * come back through filter.
     */
    private final ArrayList<TrackInfo> allMusic;
    private final TextView emptyView;
    /**
     * One worker, so art loads run one at a time in the order getView queued them.
     */
    private final ExecutorService artLoader = Executors.newSingleThreadExecutor();

    public MusicListAdapter(Context context, int rowLayout, ArrayList<TrackInfo> musicList, TextView emptyView) {
        this.context = context;
        this.rowLayout = rowLayout;
        this.musicList = musicList;
        this.allMusic = new ArrayList<>(musicList);
        this.emptyView = emptyView;
    }

    /**
     * Keeps the tracks whose title or artist contains the query; an empty query shows them all.
     */
    public void filter(String lowerCaseQuery) {
        // The query is compared as given against the lower-cased title and artist, so the caller
        // must lower-case it first.
        musicList.clear();
        for (TrackInfo track : allMusic) {
            if (lowerCaseQuery.isEmpty() || track.getTitle().toLowerCase().contains(lowerCaseQuery)
                    || track.getArtist().toLowerCase().contains(lowerCaseQuery)) {
                musicList.add(track);
            }
        }
        emptyView.setVisibility(musicList.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        notifyDataSetChanged();
    }

    public void sortByArtist() {
        sort(new Comparator<TrackInfo>() {
            @Override
            public int compare(TrackInfo a, TrackInfo b) {
                return a.getArtist().compareToIgnoreCase(b.getArtist());
            }
        });
    }

    public void sortByTitle() {
        sort(new Comparator<TrackInfo>() {
            @Override
            public int compare(TrackInfo a, TrackInfo b) {
                return a.getTitle().compareToIgnoreCase(b.getTitle());
            }
        });
    }

    /**
     * Newest first, by date_modified in seconds.
     */
    public void sortByDate() {
        sort(new Comparator<TrackInfo>() {
            @Override
            public int compare(TrackInfo a, TrackInfo b) {
                // The arguments are reversed for descending order, so dates 1700000300 and
                // 1700000100 put the first track ahead. A date_modified string that is not a whole
                // number makes parseLong throw NumberFormatException out of the sort.
                return Long.compare(Long.parseLong(b.getDateModified()), Long.parseLong(a.getDateModified()));
            }
        });
    }

    private void sort(Comparator<TrackInfo> order) {
        Collections.sort(musicList, order);
        Collections.sort(allMusic, order);
        notifyDataSetChanged();
    }

    public void removeMusic(TrackInfo track) {
        musicList.remove(track);
        allMusic.remove(track);
        emptyView.setVisibility(musicList.isEmpty() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The largest power of two that keeps both sides at or above the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Example: a 1000x800 picture asked at 96x96 halves to 500x400, 250x200 and 125x100, then
        // stops before 62x50, so the result is 8. A picture already below the request on either
        // side returns 1.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    @Override
    public int getCount() {
        return musicList.size();
    }

    @Override
    public TrackInfo getItem(int position) {
        return musicList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            // A recycled row is reused as it is, so every field below is set again because it may
            // still show another track.
            row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        }
        final TrackInfo track = musicList.get(position);
        ((TextView) row.findViewById(R.id.title)).setText(track.getTitle());
        ((TextView) row.findViewById(R.id.text)).setText(track.getArtist());
        ImageView art = (ImageView) row.findViewById(R.id.imageView);
        // The tag marks which track this view now shows, and loadArt compares it by identity
        // before drawing.
        art.setTag(track);
        // The track remembers only its latest view, so a finished load draws into the row the
        // track was last bound to.
        track.setImageView(art);
        if (track.getDrawable() != null) {
            art.setImageDrawable(track.getDrawable());
        } else {
            // The placeholder stays while decoding. A file with no embedded picture keeps it, and
            // its next bind queues another attempt because no drawable was stored.
            art.setImageResource(R.drawable.def_art_xlarge);
            loadArt(track);
        }
        return row;
    }

    /**
     * Decodes the track's embedded picture off the UI thread, then shows it if the row still
     * belongs to the track.
     */
    private void loadArt(final TrackInfo track) {
        artLoader.execute(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(track.getFilePath());
                    byte[] picture = retriever.getEmbeddedPicture();
                    if (picture == null) {
                        return;
                    }
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    // The first pass reads only the picture's size into opt, so the sample size is
                    // chosen without holding a full bitmap.
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(picture, 0, picture.length, opt);
                    opt.inSampleSize = calculateInSampleSize(opt, 96, 96);
                    // Reset before the real decode, or decodeByteArray would again return null
                    // instead of a bitmap.
                    opt.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length, opt);
                    track.setDrawable(new BitmapDrawable(context.getResources(), bitmap));
                    final ImageView view = track.getImageView();
                    // post hands the drawing to the view's UI thread, because Android views must
                    // be changed there.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            // The row may have been rebound to another track meanwhile. Then the
                            // tag differs, and only the cache on the track keeps the art.
                            if (view.getTag() == track) {
                                view.setImageDrawable(track.getDrawable());
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure, such as an unreadable file path, is printed and leaves the
                    // placeholder showing.
                    e.printStackTrace();
                } finally {
                    try {
                        // Runs on every path, including the early return for a missing picture,
                        // and errors from release are ignored.
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }
}
