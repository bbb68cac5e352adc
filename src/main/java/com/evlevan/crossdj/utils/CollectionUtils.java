/*
 * Helpers for the music collection: building content-provider selection strings and arguments that
 * limit tracks to a collection folder and an optional text search, mapping content URIs to table
 * names, formatting durations and track counts, and loading album art scaled to a target size.
 * Artwork is decoded in two passes, first for the bounds only and then for the pixels, with
 * calculateInSampleSize choosing the power-of-two reduction between them. ImageUrlRetrieverTask
 * runs getArtworkFromUri off the main thread and then places the result into an ImageView.
 * AlphaNumericComparator orders strings so that runs of digits compare by numeric value.
 */
package com.evlevan.crossdj.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.widget.ImageView;

import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public final class CollectionUtils {

    /**
     * Column names for song queries, shared as one public array instance, so any caller that
     * writes to it changes it for every other user.
     */
    public static String[] songsColumnsProjection = new String[]{
            "_id",
            "track_id",
            "title",
            "album",
            "album_id",
            "artist",
            "album_id",
            "_data",
            "duration",
            "cue_loops",
            "bpm",
            "harmonic_key"
    };

    /**
     * Public and non-final, so its value is whatever was last assigned; it starts at 20.
     */
    public static int numberOfFreeTracksAvailable = 20;

    /**
     * Distinct int ids from 0 to 6 that tell context-menu actions apart.
     */
    public static class ContextMenuItems{
        public static final int PLAY_SONG_ID = 0;
        public static final int ADD_TO_PLAYLIST_ID = 1;
        public static final int PLAYLIST_SELECTED_ID = 2;
        public static final int CREATE_NEW_PLAYLIST_ID = 3;
        public static final int REMOVE_FROM_PLAYLIST_ID = 4;
        public static final int DELETE_SONG_ID = 5;
        public static final int DELETE_PLAYLIST_ID = 6;
    }

    /**
     * Writes a selection and matching arguments into mediaInfo; the count and order of the
     * arguments must match the '?' placeholders in the selection string. Without a text filter it
     * keeps only files directly inside the folder; with one it keeps anything under the folder
     * path, including sub-folders, whose title, album or artist matches.
     */
    public static void generateFilterForDataPath(LocalQueryMediaInfo mediaInfo, File collectionFolder, String textFilter){
        // Only files directly inside the collection folder (not in sub-folders).
        String collectionPath = collectionFolder.getPath();
        try {
            // Falls back to getPath() if canonicalisation fails.
            collectionPath = collectionFolder.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // "%.%" requires a dot after the folder separator and "%/%" rejects any further separator,
        // so files in sub-folders are left out.
        String mainPathFilter = "_data LIKE ? AND _data NOT LIKE ?";
        String[] mainPathVarInFilter = new String[] {collectionPath + "/%.%", collectionPath + "/%/%"};

        // If the storage path cannot be read, this value contains no '/', so coreIndex is -1 and
        // no mirror path is added.
        String internalStoragePath = "nothing";
        try {
            internalStoragePath = Environment.getExternalStorageDirectory().getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The same storage can be mounted both as "emulated/<user>" and "emulated/legacy".
        String corePath = null;
        int coreIndex = internalStoragePath.lastIndexOf("/");
        if(coreIndex >= 0){
            // Example: storage "/storage/emulated/0" gives attr "emulated/0", and collection
            // "/storage/emulated/0/Music" becomes corePath "/storage/emulated/legacy/Music".
            String attr = "emulated" + internalStoragePath.substring(coreIndex);
            String swapAttr = "emulated/legacy";
            if(collectionPath.contains(attr)) {
                corePath = collectionPath.replace(attr, swapAttr);
            } else if(collectionPath.contains(swapAttr)) {
                corePath = collectionPath.replace(swapAttr, attr);
            } else {
                corePath = null;
            }
        }

        if (corePath != null) {
            // AND binds tighter than OR in SQL, so this reads (path A) OR (path B) without extra
            // parentheses.
            mainPathFilter = mainPathFilter + " OR " + mainPathFilter;
            mainPathVarInFilter = new String[]{collectionPath + "/%.%", collectionPath + "/%/%",
                    corePath + "/%.%", corePath + "/%/%"};
        }

        if(!TextUtils.isEmpty(textFilter)){
            // NFD splits accented letters into a base letter plus combining marks, so both the
            // decomposed and the raw text are tried against each column.
            String filter2StNd = Normalizer.normalize(textFilter, Normalizer.Form.NFD);
            String pathFilter = " (_data LIKE ? ";
            String[] pathVarInFilter = new String[] {collectionPath + "%"};
            if (corePath != null) {
                pathFilter += " OR _data LIKE ? ";
                pathVarInFilter = new String[]{ collectionPath + "%", corePath + "%" };
            }
            pathFilter += ") AND (title LIKE ? OR title LIKE ? OR album LIKE ? OR album LIKE ? OR artist LIKE ? OR artist LIKE ?)";

            String[] trackTitleLikeFilter = new String[] {"%"+filter2StNd+"%", "%"+textFilter+"%",
                    "%"+filter2StNd+"%", "%"+textFilter+"%", "%"+filter2StNd+"%", "%"+textFilter+"%"};

            // The path arguments go first because their placeholders come before the
            // title/album/artist placeholders in pathFilter.
            int pathVarLength = pathVarInFilter.length;
            int trackTitleLikeLength = trackTitleLikeFilter.length;
            String[] result = new String[pathVarLength + trackTitleLikeLength ];
            System.arraycopy(pathVarInFilter, 0, result, 0, pathVarLength );
            System.arraycopy(trackTitleLikeFilter, 0, result, pathVarLength, trackTitleLikeLength );

            mediaInfo.selectionAndFilterStr = pathFilter;
            mediaInfo.selectionAndFilterArgs = result;
        } else {
            mediaInfo.selectionAndFilterStr = mainPathFilter;
            mediaInfo.selectionAndFilterArgs = mainPathVarInFilter;
        }
    }

    /**
     * Returns null for a null URI or one that matches none of the three known content URIs.
     */
    public static String getTableNameFromUri(String attachedTableUri) {
        String dbTableName = null;
        if (attachedTableUri != null) {
            if (attachedTableUri.equals(CrossMediaStore.Collection.CONTENT_URI.toString())) {
                dbTableName = "collection";
            } else if (attachedTableUri.equals(CrossMediaStore.CollectionCloud.CONTENT_URI.toString())) {
                dbTableName = "collectionCloud";
            } else if (attachedTableUri.equals(CrossMediaStore.MyMixes.CONTENT_URI.toString())) {
                dbTableName = "myMixes";
            }
        }

        return dbTableName;
    }

    /**
     * Expects options already filled by a bounds-only decode. Example: a 1000x800 image with a
     * 100x100 request stops at shift 3 because 800>>3 is 100, which is not larger than 100. It
     * returns 1<<2 = 4, giving a 250x200 image. Images not larger than the request return 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSizeShift = 1;

        if (height > reqHeight || width > reqWidth) {

            // Find the largest power of 2 that keeps both
            // height and width larger than the requested height and width.
            while ((height >> inSampleSizeShift) > reqHeight
                    && (width >> inSampleSizeShift) > reqWidth) {
                inSampleSizeShift++;
            }
        }
        // The loop leaves the shift one past the last step at which both sides stayed larger, so
        // one is subtracted.
        return 1 << (inSampleSizeShift - 1);
    }

    /**
     * @param needZeroForMinutes put "0" on left side if 0 =< minutes < 10
     * @param ms duration in milliseconds
     * @return duration's time String: [H:]m:ss
     */
    public static String convertTimeToPresentableString(long ms, boolean needZeroForMinutes) {

        // Example: 3725000 ms gives sec 5, min 2, h 1, which is "1:2:05", or "1:02:05" when
        // needZeroForMinutes is true.
        int sec = (int) ms / 1000 % 60;
        int min = (int) ms / 1000 / 60 % 60;
        int h = (int) ms / 1000 / 3600;
        String value = "";
        if (h > 0) {
            value += h + ":";
        }
        if (min < 10 && needZeroForMinutes) {
            value += "0";
        }
        value += min + ":";
        if (sec < 10) {
            value += "0";
        }
        value += sec;

        return value;
    }

    /**
     * Sums the char codes, e.g. "ab" gives 97 + 98 = 195; strings holding the same characters in
     * any order get the same id, and an empty string gives 0.
     */
    public static long computeFakeTrackId(String stringFrom) {
        long id = 0;
        for (int i=0; i<stringFrom.length(); ++i) {
            id += (long) stringFrom.charAt(i);
        }
        return id;
    }

    public static boolean isNumeric(String str) {
        // Accepts an optional leading minus and an optional decimal part: "-12.5" matches, while
        // "1.", ".5" and "+3" do not; null returns false.
        return str != null && str.matches("-?\\d+(\\.\\d+)?");
    }

    public static <T> T[] concat(T[] first, T[] second) {
        // Arrays.copyOf keeps the runtime component type of first and pads it with nulls, which
        // are then overwritten by second.
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Returns null if no file descriptor is returned or if anything throws, since every exception
     * is swallowed.
     */
    public static Bitmap getAlbumArt(long album_id, Context context, int widthRequired, int heightRequired)
    {

        Bitmap bm = null;
        try
        {
            final Uri sArtworkUri
                    = Uri.parse("content://media/external/audio/albumart");

            Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);

            ParcelFileDescriptor pfd = context.getContentResolver()
                    .openFileDescriptor(uri, "r");

            if (pfd != null)
            {

                FileDescriptor fd = pfd.getFileDescriptor();

                BitmapFactory.Options options = new BitmapFactory.Options();

                options.inJustDecodeBounds = true;

                // With inJustDecodeBounds set, only outWidth and outHeight are filled, and no
                // pixels are allocated.
                BitmapFactory.decodeFileDescriptor(fd, null, options);

                // A non-positive requested size falls back to 100 density-independent pixels
                // square.
                if(widthRequired > 0 && heightRequired > 0) {
                    options.inSampleSize = calculateInSampleSize(options, widthRequired, heightRequired);
                }else{
                    float density = context.getResources().getDisplayMetrics().density;
                    options.inSampleSize = calculateInSampleSize(options, (int) (100 * density), (int) (100 * density));
                }
                options.inJustDecodeBounds = false;

                bm = BitmapFactory.decodeFileDescriptor(fd, null, options);

                pfd.close();
            }

        }
        catch (Exception e)
        {

        }

        return bm;
    }

    /**
     * Returns null on any failure. The first decode only reads bounds and always leaves artWork
     * null, so only the second request can produce a bitmap.
     */
    public static Bitmap getArtworkFromUri(String artWorkUri, Context context, int widthRequired, int heightRequired) {
        Bitmap artWork = null;
        HttpURLConnection urlConnection = null;
        BufferedInputStream in = null;

        try {
            URL u = new URL(artWorkUri);
            urlConnection = (HttpURLConnection) u.openConnection();
            urlConnection.connect();

            in = new BufferedInputStream(urlConnection.getInputStream(), 8192);

            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = true;

            artWork = BitmapFactory.decodeStream(in, null, options);

            if(widthRequired > 0 && heightRequired > 0) {
                options.inSampleSize = calculateInSampleSize(options, widthRequired, heightRequired);
            }else{
                float density = context.getResources().getDisplayMetrics().density;
                options.inSampleSize = calculateInSampleSize(options, (int) (100 * density), (int) (100 * density));
            }

            options.inJustDecodeBounds = false;

            in.close();
            urlConnection.disconnect();

            // The stream cannot be rewound, so the image is fetched again for the actual decoding.
            urlConnection = (HttpURLConnection) u.openConnection();
            urlConnection.connect();

            in = new BufferedInputStream(urlConnection.getInputStream(), 8192);

            artWork = BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Also closes the connection and stream from the second request; the first pair was
            // closed before the refetch.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e) {
                }
            }
        }

        return artWork;
    }

    /**
     * Zero or negative counts use the dedicated no-tracks string; otherwise the count is passed
     * both to choose the plural form and as its format argument.
     */
    public static final String getNumberOfTracksString(int numberOfTracks, Resources res) {
        if (numberOfTracks <= 0) {
            return res.getString(R.string.no_tracks);
        }
        return res.getQuantityString(R.plurals.number_of_tracks, numberOfTracks, numberOfTracks);
    }

    /**
     * A single shared instance; the comparator keeps no state between calls.
     */
    public static final AlphaNumericComparator alphaNumericComparator = new AlphaNumericComparator();

    public static class AlphaNumericComparator implements Comparator<String>
    {
        public AlphaNumericComparator() {
            super();
        }

        /**
         * Splits both strings into alternating runs of digits and non-digits and compares run by
         * run. Example: "Track 2" vs "Track 10" compares "TRACK " equal, then 2 < 10, so it is
         * negative. If every run ties, the length difference decides, so "A01" vs "A1" returns 1.
         * A null on either side returns 0.
         */
        @Override
        public int compare(String str1, String str2) {

            if(str1 != null && str2 != null){
                // Upper-casing with a fixed locale makes the text comparison case-insensitive
                // whatever the device locale.
                String s1 = str1.toUpperCase(Locale.ENGLISH);
                String s2 = str2.toUpperCase(Locale.ENGLISH);
                int thisMarker = 0;
                int thatMarker = 0;
                int s1Length = s1.length();
                int s2Length = s2.length();

                // Each pass takes exactly one run from each string, so the two markers move
                // forward together by runs, not by characters.
                while (thisMarker < s1Length && thatMarker < s2Length) {
                    char thisCh = s1.charAt(thisMarker);
                    char thatCh = s2.charAt(thatMarker);

                    // Chunk buffers are sized to the whole string so a chunk can never overflow.
                    // new String() below uses only the filled part of each buffer, so unused
                    // trailing chars don't take part in the comparison.
                    char[] thisChunk = new char[s1Length];
                    char[] thatChunk = new char[s2Length];
                    int thisChunkLength = 0;
                    int thatChunkLength = 0;

                    // Extract the run of digits (or of non-digits)
                    // ex: 10354
                    while (true) {
                        // Store
                        thisChunk[thisChunkLength++] = thisCh;
                        if (++thisMarker >= s1Length)
                            break;
                        thisCh = s1.charAt(thisMarker);
                        // Is new char a number or not ? if it differs
                        // from the start of the chunk, this is the end
                        // of the chunk so end the loop
                        if (Character.isDigit(thisCh) != Character
                                .isDigit(thisChunk[0])) {
                            break;
                        }
                    }

                    // Same for the second string
                    while (true) {
                        thatChunk[thatChunkLength++] = thatCh;
                        if (++thatMarker >= s2Length){
                            break;
                        }
                        thatCh = s2.charAt(thatMarker);
                        if (Character.isDigit(thatCh) != Character
                                .isDigit(thatChunk[0])) {
                            break;
                        }
                    }
                    int result;
                    String stChunk = new String(thisChunk, 0, thisChunkLength);
                    String ndChunk = new String(thatChunk, 0, thatChunkLength);
                    // Numeric chunks are compared by value, others as text
                    if (Character.isDigit(thisChunk[0])
                            && Character.isDigit(thatChunk[0])) {
                        // Digit runs of any length are compared by their value.
                        BigInteger thisNumber = new BigInteger(stChunk.trim());
                        BigInteger thatNumber = new BigInteger(ndChunk.trim());
                        result = thisNumber.compareTo(thatNumber);
                    } else {
                        result = stChunk.compareTo(ndChunk);
                    }

                    if (result != 0) {
                        return result;
                    }
                }
                // Reached when one string runs out of runs with all runs so far equal, so the
                // shorter string sorts first.
                return s1Length - s2Length;
            }else{
                return 0;
            }
        }
    }

    /**
     * Loads a cover image from a URL in the background and shows it in the given ImageView.
     */
    public static class ImageUrlRetrieverTask extends AsyncTask<Void, Void, Drawable> {
        Context mContext;
        ImageView mCoverImageView;
        String mCoverUrlStr;

        public ImageUrlRetrieverTask(Context context, ImageView coverImageView, String coverUrlStr) {
            mContext = context;
            mCoverImageView = coverImageView;
            mCoverUrlStr = coverUrlStr;
        }

        @Override
        protected Drawable doInBackground(Void... params) {
            BitmapDrawable drawable = null;
            if (mContext != null && mCoverImageView != null && mCoverUrlStr != null) {
                // The view's current size is the requested size; if the view has not been laid out
                // yet, both are 0 and getArtworkFromUri falls back to its default size.
                Bitmap bmp = CollectionUtils.getArtworkFromUri(mCoverUrlStr, mContext, mCoverImageView.getWidth(),
                        mCoverImageView.getHeight());
                if (bmp != null) {
                    drawable = new BitmapDrawable(mContext.getResources(), bmp);
                }
            } else {
                // A cancelled AsyncTask delivers its result to onCancelled instead of
                // onPostExecute, so nothing is shown.
                cancel(false);
            }
            return drawable;
        }

        @Override
        protected synchronized void onPostExecute(Drawable result) {
            if (result != null && mCoverImageView != null && mCoverUrlStr != null) {
                // If the view already holds a TransitionDrawable, the layer with id 1 is replaced
                // and faded in over 400 ms; otherwise the image is set directly.
                if (mCoverImageView.getDrawable() instanceof TransitionDrawable) {
                    // Fade from the placeholder to the downloaded cover
                    TransitionDrawable fadedCover = (TransitionDrawable) mCoverImageView.getDrawable();
                    fadedCover.setDrawableByLayerId(1, result);
                    fadedCover.startTransition(400);
                } else {
                    mCoverImageView.setImageDrawable(result);
                }
                // The tag records which URL the view now shows.
                mCoverImageView.setTag(mCoverUrlStr);
            }
        }
    }
}
