/*
 * SQLite helper for the app's local database, which holds the local collection, the cloud
 * collection, recorded mixes, mix history with its tracks, and the play queue. onCreate builds the
 * current schema in one pass, while onUpgrade replays each schema change newer than the stored
 * version, in order. The nested classes hold the table names, content URIs and column names shared
 * with the content provider. When CrossMediaStore itself is initialised, its static block first
 * sets the queue URI and the playlist manager factory.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.crossdj.db.CrossPlaylistManager;
import com.evlevan.crossdj.providers.CrossContentProvider;
import com.evlevan.crossdj.utils.CollectionUtils;

public class CrossMediaStore extends SQLiteOpenHelper {

    static {
        // Runs once, when CrossMediaStore is initialised by its constructor or
        // getUriFromSourceType. Reading a constant of a nested class such as Collection
        // initialises only that nested class, not this block.
        MediaQueue.MEDIA_QUEUE_URI = Uri.parse("content://"
                + CrossContentProvider.AUTHORITY + "/Queue");
        PlaylistManager.setFactory(new CrossPlaylistManager.CrossPlaylistManagerFactory());
    }

    /**
     * Maps a source type to its table URI: 0 gives collection, 1 gives myMixes, and both 2 and 3
     * give collectionCloud. Any other value throws IllegalArgumentException. The default label
     * being listed first does not change which label matches.
     */
    public static Uri getUriFromSourceType(int sourceType) {
        Uri uri;
        switch (sourceType) {
            default:
                throw new IllegalArgumentException("Cannot retrieve the correct uri");
            case 0:
                uri = Collection.CONTENT_URI;
                break;
            case 1:
                uri = MyMixes.CONTENT_URI;
                break;
            case 2:
            case 3:
                uri = CollectionCloud.CONTENT_URI;
                break;
        }
        return uri;
    }

    private static final String DATABASE_NAME = "CrossDJCollection.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version. A fresh
     * database goes through onCreate only, so each schema change must appear both in the create
     * methods and in an onUpgrade step.
     */
    private static final int DATABASE_VERSION = 8;

    public CrossMediaStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the full version-8 schema directly, so none of the onUpgrade steps run for a new
        // database.
        createCollectionTable(db);
        createMyMixesTable(db);
        createCollectionCloudTable(db);
        createHistoryTables(db);
        createQueueTable(db);
    }

    /**
     * The play queue (MediaQueue.MEDIA_QUEUE_URI): one row per entry, audio_id being the track's
     * track_id (its media store id), in play_order, with the transition and mix points of the
     * entry.
     */
    protected void createQueueTable(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade call this for a version-7 database, and it also makes a
        // second call harmless.
        db.execSQL("Create table if not exists " + Queue.TABLE_NAME + " (_id integer primary key autoincrement, "
                + "audio_id INTEGER, play_order INTEGER, transition_index INTEGER DEFAULT 0, "
                + "transition_length INTEGER DEFAULT 0, mix_in_pos REAL, mix_out_pos REAL);");
    }

    /**
     * Local tracks, one row per track_id; the UNIQUE constraint makes a second row with the same
     * track_id a constraint conflict. Most column names are inherited from
     * MediaStore.Audio.AudioColumns, so rows mirror the platform media store fields. The key
     * column is named harmonic_key and defaults to -1 when an insert omits it.
     */
    protected void createCollectionTable(SQLiteDatabase db) {
        String sqlRequest = "Create table if not exists collection (_id integer primary key autoincrement, ";
        sqlRequest += Collection.MediaColumns.TRACK_ID + " integer unique,";
        sqlRequest += Collection.MediaColumns.BPM + " integer, ";
        sqlRequest += Collection.MediaColumns.KEY +" INTEGER DEFAULT -1, ";
        sqlRequest += Collection.MediaColumns.CUE_LOOPS + " VARCHAR(255),";
        sqlRequest += Collection.MediaColumns.DATA + " TEXT,";
        sqlRequest += Collection.MediaColumns.DISPLAY_NAME + " TEXT,";
        sqlRequest += Collection.MediaColumns.TITLE + " TEXT,";
        sqlRequest += Collection.MediaColumns.DATE_ADDED + " INTEGER,";
        sqlRequest += Collection.MediaColumns.DATE_MODIFIED + " INTEGER,";
        sqlRequest += Collection.MediaColumns.DURATION + " INTEGER,";
        sqlRequest += Collection.MediaColumns.ARTIST_ID + " INTEGER,";
        sqlRequest += Collection.MediaColumns.ARTIST + " TEXT,";
        sqlRequest += Collection.MediaColumns.COMPOSER + " TEXT,";
        sqlRequest += Collection.MediaColumns.ALBUM_ID + " INTEGER,";
        sqlRequest += Collection.MediaColumns.ALBUM + " TEXT,";
        sqlRequest += Collection.MediaColumns.YEAR + " INTEGER,";
        sqlRequest += Collection.MediaColumns.TRACK + " INTEGER";
        sqlRequest += ");";
        db.execSQL(sqlRequest);
    }

    /**
     * Cloud tracks are keyed by a non-null, unique text track_code_id rather than a numeric id.
     * Unlike collection, the key is stored as text under the column name key. Tables created
     * before version 5 may lack cover_art; onUpgrade adds it.
     */
    protected void createCollectionCloudTable(SQLiteDatabase db) {
        String sqlRequest = "Create table if not exists " + CollectionCloud.TABLE_NAME
                + " (_id integer primary key autoincrement, ";
        sqlRequest += CollectionCloud.MediaColumns.TRACK_CODE_ID + " TEXT not null unique,";
        sqlRequest += CollectionCloud.MediaColumns.BPM + " integer, ";
        sqlRequest += CollectionCloud.MediaColumns.KEY + " VARCHAR(255), ";
        sqlRequest += CollectionCloud.MediaColumns.CUE_LOOPS + " VARCHAR(255),";
        sqlRequest += CollectionCloud.MediaColumns.DATA + " TEXT,";
        sqlRequest += CollectionCloud.MediaColumns.DISPLAY_NAME + " TEXT,";
        sqlRequest += CollectionCloud.MediaColumns.TITLE + " TEXT,";
        sqlRequest += CollectionCloud.MediaColumns.DATE_ADDED + " INTEGER,";
        sqlRequest += CollectionCloud.MediaColumns.DATE_MODIFIED + " INTEGER,";
        sqlRequest += CollectionCloud.MediaColumns.DURATION + " INTEGER,";
        sqlRequest += CollectionCloud.MediaColumns.ARTIST_ID + " INTEGER,";
        sqlRequest += CollectionCloud.MediaColumns.ARTIST + " TEXT,";
        sqlRequest += CollectionCloud.MediaColumns.COMPOSER + " TEXT,";
        sqlRequest += CollectionCloud.MediaColumns.ALBUM_ID + " INTEGER,";
        sqlRequest += CollectionCloud.MediaColumns.ALBUM + " TEXT,";
        sqlRequest += CollectionCloud.MediaColumns.YEAR + " INTEGER,";
        sqlRequest += CollectionCloud.MediaColumns.TRACK + " INTEGER, ";
        sqlRequest += CollectionCloud.MediaColumns.COVER_ART + " TEXT";
        sqlRequest += ");";
        db.execSQL(sqlRequest);
    }

    /**
     * Uses CollectionCloud column constants, which are the same strings as MyMixes.MediaColumns
     * because both inherit AudioColumns and both define cover_art.
     */
    protected void createMyMixesTable(SQLiteDatabase db){
        String sqlRequest = "Create table if not exists myMixes (_id integer primary key autoincrement, ";
        sqlRequest += CollectionCloud.MediaColumns.TITLE + " VARCHAR(255), ";
        sqlRequest += CollectionCloud.MediaColumns.DATA + " VARCHAR(255), ";
        sqlRequest += CollectionCloud.MediaColumns.DURATION + " INTEGER, ";
        sqlRequest += CollectionCloud.MediaColumns.COVER_ART + " VARCHAR(255), ";
        sqlRequest += MyMixes.MediaColumns.COMMENTS + " VARCHAR(255)";
        sqlRequest += ");";
        db.execSQL(sqlRequest);
    }

    /**
     * history holds one row per history entry, with record_id unique. historyTracks holds its
     * tracks, with ref_id pointing at a collection or collectionCloud row and ref_table naming
     * which one. The triggers are created last because they name historyTracks.
     */
    protected void createHistoryTables(SQLiteDatabase db) {
        String sqlRequest = "Create table if not exists " + History.TABLE_NAME + "("
                + History.Columns._ID + " integer primary key autoincrement, ";
        sqlRequest += History.Columns.NAME + " TEXT, ";
        sqlRequest += History.Columns.CREATION_TIME + " TEXT NOT NULL, ";
        sqlRequest += History.Columns.RECORD_ID + " INTEGER UNIQUE";
        sqlRequest += ");";
        db.execSQL(sqlRequest);
        sqlRequest = "Create table if not exists " + HistoryTracks.TABLE_NAME + "("
                + HistoryTracks.Columns._ID + " integer primary key autoincrement, ";
        sqlRequest += HistoryTracks.Columns.TRACK_NUMBER + " INTEGER DEFAULT 0, ";
        sqlRequest += HistoryTracks.Columns.HISTORY_ID + " INTEGER, ";
        sqlRequest += HistoryTracks.Columns.REF_ID + " TEXT NOT NULL, ";
        sqlRequest += HistoryTracks.Columns.REF_TABLE + " TEXT NOT NULL, ";
        sqlRequest += HistoryTracks.Columns.START_TIME + " INTEGER, ";
        sqlRequest += HistoryTracks.Columns.END_TIME + " INTEGER, ";
        sqlRequest += "FOREIGN KEY (" + HistoryTracks.Columns.REF_ID
                + ") REFERENCES " + Collection.TABLE_NAME + "(" + Collection.MediaColumns._ID + ") ON DELETE CASCADE, ";
        sqlRequest += "FOREIGN KEY (" + HistoryTracks.Columns.REF_ID
                + ") REFERENCES " + CollectionCloud.TABLE_NAME + "(" + CollectionCloud.MediaColumns._ID + ") ON DELETE CASCADE, ";
        sqlRequest += "FOREIGN KEY (" + HistoryTracks.Columns.HISTORY_ID
                + ") REFERENCES " + History.TABLE_NAME + "(" + HistoryTracks.Columns._ID + ") ON DELETE CASCADE";
        sqlRequest += ");";
        db.execSQL(sqlRequest);
        createIncreaseTrackNumberTrigger(db);
        createDecreaseTrackNumberTrigger(db);
    }

    public void createIncreaseTrackNumberTrigger(SQLiteDatabase db) {
        // After an insert, this sets the new row's track_number to one more than the highest
        // number in its history. The new row is already counted, with its default of 0. Example:
        // history 5 holds tracks 1 and 2, so the max is 2 and the new row gets 3. The first row of
        // a history sees only its own 0 and gets 1. A track_number supplied on insert is counted
        // too: 10 becomes 11.
        String sqlRequest = "create trigger if not exists increment_track_number after insert on historyTracks ";
        sqlRequest += " Begin ";
        sqlRequest += " Update historyTracks SET track_number = ( 1 + ";
        sqlRequest += " (Select Max(track_number) from " + HistoryTracks.TABLE_NAME + " Where ";
        sqlRequest += HistoryTracks.Columns.HISTORY_ID + " = new." + HistoryTracks.Columns.HISTORY_ID + ") ) ";
        sqlRequest += " Where " + HistoryTracks.Columns._ID + " = new." + HistoryTracks.Columns._ID + ";";
        sqlRequest += " End; ";
        db.execSQL(sqlRequest);
    }

    public void createDecreaseTrackNumberTrigger(SQLiteDatabase db){
        // Before a delete, this shifts down every later track in the same history so the numbering
        // stays without gaps. Example: deleting track 2 of tracks 1 to 4 turns 3 and 4 into 2 and
        // 3. The deleted row itself is not changed, because its number is not greater than itself.
        String sqlRequest = "create trigger if not exists decrease_track_number before delete on historyTracks ";
        sqlRequest += " Begin ";
        sqlRequest += " Update historyTracks SET track_number = track_number - 1";
        sqlRequest += " Where track_number> old.track_number AND ";
        sqlRequest += HistoryTracks.Columns.HISTORY_ID + " =  old." + HistoryTracks.Columns.HISTORY_ID + ";";
        sqlRequest += " End; ";
        db.execSQL(sqlRequest);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each block runs when the stored version predates the change it applies, so one call can
        // run several blocks in order. Upgrading from 3 creates collectionCloud with cover_art and
        // the history tables, skips the version-4 check, adds harmonic_key, recreates the delete
        // trigger and creates the queue table.
        if(oldVersion < 4 && newVersion >= 4) {
            createCollectionCloudTable(db);
        }
        if (oldVersion < 5 && newVersion >= 5) {
            createHistoryTables(db);
            if (oldVersion == 4) {
                String sqlRequestPragma = "PRAGMA table_info(collectionCloud);";
                Cursor c = db.rawQuery(sqlRequestPragma, null);
                boolean needToAlterTable = true;
                if (c != null) {
                    int nameColumnIndex = c.getColumnIndex("name");
                    if (nameColumnIndex < 0) {
                        Log.w("DB Upgrade", "Cannot retrieve Column Name");
                        return;
                    }
                    while (c.moveToNext()) {
                        final String name = c.getString(nameColumnIndex);
                        if ("cover_art".equals(name)) {
                            needToAlterTable = false;
                            break;
                        }
                    }
                    c.close();
                } else {
                    // With no cursor the scan is skipped; needToAlterTable stays true and the
                    // column is added unchecked.
                    Log.w("DB Upgrade", "Pragma table_info was NULL");
                }
                if (needToAlterTable) {
                    String sqlRequest = " ALTER TABLE collectionCloud ADD COLUMN cover_art TEXT;";
                    db.execSQL(sqlRequest);
                }
            }
        }
        if(oldVersion < 6){
            // Adds the key column that createCollectionTable defines, with the same -1 default, so
            // existing rows read -1.
            String sqlRequest = " ALTER TABLE collection ADD COLUMN harmonic_key INTEGER DEFAULT -1;";
            db.execSQL(sqlRequest);
        }
        if(oldVersion < 7){
            // The trigger is dropped first; otherwise the IF NOT EXISTS in
            // createDecreaseTrackNumberTrigger would keep the stored trigger body unchanged.
            String sqlRequest = "Drop trigger if exists decrease_track_number";
            db.execSQL(sqlRequest);
            createDecreaseTrackNumberTrigger(db);
        }
        if (oldVersion < 8) {
            createQueueTable(db);
        }
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws. This empty override opens a newer-version
     * database as it is, with no schema change.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Contract for the local collection table, used with the content provider authority.
     */
    public static final class Collection {
        public static final String TABLE_NAME = "collection";
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + CrossContentProvider.AUTHORITY + "/" + TABLE_NAME);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.cross.medias";

        /**
         * Returns a URI for the given album in the collection
         *
         * @param albumId the id of the album
         * @return an album URI
         */
        public static final Uri getAlbumUri(long albumId) {
            return CONTENT_URI.buildUpon().appendPath("album").appendPath(String.valueOf(albumId)).build();
        }

        public static interface MediaColumns extends MediaStore.Audio.AudioColumns {
            public static final String TRACK_ID = "track_id";
            public static final String BPM = "bpm";
            public static final String KEY = "harmonic_key";
            /**
             * Holds the string key, the name collectionCloud uses for its key column; in the
             * collection table that column is harmonic_key.
             */
            public static final String OLD_KEY = "key";
            public static final String CUE_LOOPS = "cue_loops";
        }
    }

    /**
     * Contract for cloud tracks, whose rows are found by track_code_id.
     */
    public static final class CollectionCloud {
        public static final String TABLE_NAME = "collectionCloud";
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + CrossContentProvider.AUTHORITY + "/" + TABLE_NAME);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.cross.medias";

        public static interface MediaColumns extends MediaStore.Audio.AudioColumns {
            public static final String TRACK_CODE_ID = "track_code_id";
            public static final String BPM = "bpm";
            public static final String KEY = "key";
            public static final String CUE_LOOPS = "cue_loops";
            public static final String COVER_ART = "cover_art";
        }
    }

    public static final class MyMixes {
        public static final String TABLE_NAME = "myMixes";
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + CrossContentProvider.AUTHORITY + "/" + TABLE_NAME);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.cross.medias";
        /**
         * Orders mixes by the inherited title column.
         */
        public static final String DEFAULT_SORT_ORDER = MediaColumns.TITLE;

        public static interface MediaColumns extends MediaStore.Audio.AudioColumns {
            public static final String COVER_ART = "cover_art";
            public static final String COMMENTS = "comments";
        }
    }

    /**
     * Holds only the table name; the queue's URI is set on MediaQueue by the static block.
     */
    public static final class Queue {
        public static final String TABLE_NAME = "queue";
    }

    /**
     * Contract for history entries; each entry's tracks are in historyTracks, linked by
     * history_id.
     */
    public static final class History {
        public static final String TABLE_NAME = "history";
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + CrossContentProvider.AUTHORITY + "/" + TABLE_NAME);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.cross.medias";

        public static interface Columns extends BaseColumns {
            public static final String NAME = "name";
            public static final String CREATION_TIME = "creation_time";
            public static final String RECORD_ID = "record_id";
        }
    }

    public static final class HistoryTracks {
        public static final String TABLE_NAME = "historyTracks";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.cross.medias";

        public static interface Columns extends BaseColumns {
            public static final String TRACK_NUMBER = "track_number";
            public static final String HISTORY_ID = "history_id";
            public static final String REF_ID = "ref_id";
            public static final String REF_TABLE = "ref_table";
            public static final String START_TIME = "start_time";
            public static final String END_TIME = "end_time";
        }

        public static final Uri getContentUri(long historyId, String fromContentUri) {
            Uri uri;
            String tableName = CollectionUtils.getTableNameFromUri(fromContentUri);
            if (tableName == null) {
                Log.w("HistoryTracks", "Cannot get a content Uri with fromContentUri null");
                uri = null;
            } else
                uri = Uri.parse("content://"
                        + CrossContentProvider.AUTHORITY + "/history/" + historyId + "/" + tableName + "/tracks");
            return uri;
        }

        public static final Uri getContentUri(long historyId) {
            return Uri.parse("content://"
                    + CrossContentProvider.AUTHORITY + "/history/" + historyId + "/tracks");
        }
    }
}
