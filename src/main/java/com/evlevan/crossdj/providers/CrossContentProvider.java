/*
 * Exposes the app's SQLite tables (collection, collectionCloud, myMixes, history, historyTracks
 * and queue) through content URIs under AUTHORITY. sUriMatcher turns each URI into an integer
 * code, and every CRUD method switches on that code to pick a table and to add conditions taken
 * from the URI's path segments. Writes notify the request URI, and queries register their cursor
 * on it so observers re-query after a change. historyTracks rows point at a row of collection,
 * myMixes or collectionCloud through ref_table and ref_id, and query resolves those links with a
 * UNION ALL unless only historyTracks columns are asked for. onCreate must run first, because it
 * creates the crossMediaDb that every method uses.
 */
package com.evlevan.crossdj.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;

import java.util.List;

public class CrossContentProvider extends ContentProvider {
    public static String AUTHORITY;

    static {
        // Both operands are fixed literals, so this comparison is always false and AUTHORITY
        // always takes the second value. This block must stay above the static block at the end of
        // the class, because Java runs static initializers in textual order and the matcher
        // registers its patterns under AUTHORITY.
        if ("full".equals("free")) {
            AUTHORITY = "com.evlevan.crossdj.providers.CrossContentProviderFree";
        } else {
            AUTHORITY = "com.evlevan.crossdj.providers.CrossContentProvider";
        }
    }

    public static final String[] defaultSongColumns = new String[]{
            BaseColumns._ID,
            "track_id",
            "title",
            "artist",
            "artist_id",
            "duration",
            "bpm",
            "harmonic_key",
            "_data",
            "album_id",
            "album"
    };

    /**
     * These are the codes sUriMatcher returns for the patterns registered at the end of the class.
     * Each public method switches on them and throws IllegalArgumentException for any code it does
     * not list.
     */
    private static final int COLLECTION = 1;
    private static final int COLLECTION_ID = 2;
    private static final int COLLECTION_ALBUM_ID = 3;
    private static final int MYMIXES = 4;
    private static final int MYMIXES_ID = 5;
    private static final int COLLECTIONCLOUD = 6;
    private static final int COLLECTIONCLOUD_ID = 7;
    private static final int HISTORY = 8;
    private static final int HISTORY_ID = 9;
    private static final int HISTORY_TRACKS = 10;
    private static final int HISTORY_TRACKS_ID = 11;
    private static final int HISTORY_TRACKS_REF_TABLE = 12;
    private static final int QUEUE = 13;
    /**
     * The play queue's rows with the collection columns of their track (audio_id = track_id, the
     * media store's id, as in the playlists).
     */
    private static final String QUEUE_TRACKS = "(SELECT queue._id AS _id, audio_id, play_order, transition_index,"
            + " transition_length, mix_in_pos, mix_out_pos, track_id, title, artist, album, album_id, _data, duration,"
            + " bpm, harmonic_key FROM queue LEFT JOIN collection ON collection.track_id = queue.audio_id)";
    /**
     * Filled in the last static block and shared by every instance; a URI that fits none of its
     * patterns yields UriMatcher.NO_MATCH.
     */
    private static final UriMatcher sUriMatcher;
    /**
     * Created in onCreate. Each call fetches a readable or writable database from it instead of
     * keeping one open.
     */
    private CrossMediaStore crossMediaDb;

    /**
     * Maps the URI to a table and a WHERE clause, deletes the matching rows, notifies the request
     * URI and returns the row count. The single-row codes add an _id condition and then fall
     * through to their table case. The # pattern ensures the last segment is numeric, and it is
     * written into the clause as text rather than bound as an argument.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = crossMediaDb.getWritableDatabase();
        String table;
        int code = sUriMatcher.match(uri);
        switch (code) {
            case HISTORY_ID:
                // concatenateWhere returns "(selection) AND (_id=N)", or just "_id=N" when
                // selection is empty, so the caller's own OR terms stay grouped.
                selection = DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + "=" + uri.getLastPathSegment());
            case HISTORY:
                table = "history";
                break;
            // All three historyTracks codes narrow by history_id, which is path segment 1, and the
            // ref-table and single-track codes then add one more bound condition each. For
            // example, history/5/collection/tracks with a null selection gives "history_id =? AND
            // ref_table =?" with the arguments ["5", "collection"].
            case HISTORY_TRACKS_REF_TABLE:
            case HISTORY_TRACKS_ID:
            case HISTORY_TRACKS:
                table = "historyTracks";
                if (selection != null) {
                    selection += " AND " + "history_id" + " =?";
                } else {
                    selection = "history_id" + " =?";
                }
                // combine appends the value at the end of the argument array, which keeps it in
                // step with the placeholder just appended to the end of the clause.
                selectionArgs = combine(selectionArgs, uri.getPathSegments().get(1));

                if (code == HISTORY_TRACKS_REF_TABLE) {
                    selection += " AND " + "ref_table" + " =?";
                    selectionArgs = combine(selectionArgs, uri.getPathSegments().get(2));
                }
                // With collectionCloud/3/tracks/9, the clause becomes "history_id =? AND _id =?"
                // with the arguments ["3", "9"].
                if (code == HISTORY_TRACKS_ID) {
                    selection += " AND " + BaseColumns._ID + " =?";
                    // Segment 3 is the last segment of "collectionCloud/#/tracks/#", the only
                    // pattern mapped to HISTORY_TRACKS_ID, so segment 1 there is the first number
                    // of that path.
                    selectionArgs = combine(selectionArgs, uri.getPathSegments().get(3));

                }
                break;
            case COLLECTIONCLOUD_ID:
                selection = DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + "=" + uri.getLastPathSegment());
            case COLLECTIONCLOUD:
                table = "collectionCloud";
                break;
            case COLLECTION_ID:
                selection = DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + "=" + uri.getLastPathSegment());
            case COLLECTION:
                table = "collection";
                break;
            case MYMIXES_ID:
                selection = DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + "=" + uri.getLastPathSegment());
            case MYMIXES:
                table = "myMixes";
                break;
            case QUEUE:
                table = "queue";
                break;
            // COLLECTION_ALBUM_ID also lands here, so album URIs can be queried but not deleted.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        int count = db.delete(table, selection, selectionArgs);
        // The notification goes out even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Only the five directory codes return a MIME type, and all of them return the same string.
     * Single-row, album, ref-table, cloud-track and queue URIs throw instead.
     */
    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case COLLECTION:
            case COLLECTIONCLOUD:
            case MYMIXES:
            case HISTORY:
            case HISTORY_TRACKS:
                return "vnd.android.cursor.dir/vnd.cross.medias";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;
        // The copy lets the historyTracks cases put history_id and ref_table without changing the
        // caller's ContentValues.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        long rowId;
        String table;
        Uri uriTable;
        Uri contentUri;
        SQLiteDatabase db = crossMediaDb.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case MYMIXES:
                table = "myMixes";
                uriTable = CrossMediaStore.MyMixes.CONTENT_URI;
                // insertOrThrow raises an SQLException when a constraint fails, so for myMixes and
                // history a failure surfaces as an exception rather than as a -1 row id.
                rowId = db.insertOrThrow(table, null, values);
                if (rowId > 0) {
                    contentUri = ContentUris.withAppendedId(uriTable, rowId);
                    getContext().getContentResolver().notifyChange(contentUri, null);
                    return contentUri;
                }
                break;
            case COLLECTIONCLOUD:
                table = "collectionCloud";
                uriTable = CrossMediaStore.CollectionCloud.CONTENT_URI;
                // With CONFLICT_IGNORE, a row that clashes with an existing one gives -1. The code
                // then skips the notification and breaks out to the final return of the request
                // URI.
                rowId = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (rowId > 0) {
                    contentUri = ContentUris.withAppendedId(uriTable, rowId);
                    getContext().getContentResolver().notifyChange(contentUri, null);
                    return contentUri;
                }
                break;
            case HISTORY:
                table = "history";
                uriTable = CrossMediaStore.History.CONTENT_URI;
                rowId = db.insertOrThrow(table, null, values);
                if (rowId > 0) {
                    contentUri = ContentUris.withAppendedId(uriTable, rowId);
                    getContext().getContentResolver().notifyChange(contentUri, null);
                    return contentUri;
                }
                break;
            // The ref-table code stamps ref_table from segment 2 and then falls through to share
            // the history_id step. For example, history/5/collection/tracks stores ref_table
            // "collection" and history_id 5, and returns history/5/collection/tracks/<rowId>.
            case HISTORY_TRACKS_REF_TABLE:
                values.put("ref_table", uri.getPathSegments().get(2));
            case HISTORY_TRACKS:
                table = "historyTracks";
                // Segment 1 is digits because of the # pattern, but Long.parseLong still throws
                // NumberFormatException for a number beyond the long range.
                Long historyId = Long.parseLong(uri.getPathSegments().get(1));
                values.put("history_id", historyId);
                rowId = db.insertOrThrow(table, null, values);
                if (rowId > 0) {
                    contentUri = ContentUris.withAppendedId(uri, rowId);
                    getContext().getContentResolver().notifyChange(contentUri, null);
                    return contentUri;
                }
                break;
            case COLLECTION:
                table = "collection";
                uriTable = CrossMediaStore.Collection.CONTENT_URI;
                rowId = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (rowId > 0) {
                    contentUri = ContentUris.withAppendedId(uriTable, rowId);
                    getContext().getContentResolver().notifyChange(contentUri, null);
                    return contentUri;
                }
                break;
            case QUEUE:
                // Unlike the other cases, the new id is appended to the request URI itself, so
                // Queue gives Queue/<rowId>.
                rowId = db.insertOrThrow("queue", null, values);
                if (rowId > 0) {
                    contentUri = ContentUris.withAppendedId(uri, rowId);
                    getContext().getContentResolver().notifyChange(contentUri, null);
                    return contentUri;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);

        }

        // Reached only when an insert reports no positive row id, as with an ignored conflict on
        // collection or collectionCloud. The request URI comes back unchanged and no notification
        // is sent.
        return uri;
    }

    /**
     * Always reports success; any database open or upgrade happens later, when a method first asks
     * crossMediaDb for a database.
     */
    @Override
    public boolean onCreate() {
        crossMediaDb = new CrossMediaStore(getContext());
        return true;
    }

    /**
     * Carries the table, WHERE clause and arguments from getQueryParameters to query, which can
     * also replace it for the historyTracks codes.
     */
    private static final class QueryParameters {
        public String table;
        public String where;
        public String[] whereArgs;
    }

    /**
     * Resolves a URI to its table and combines the caller's selection with the condition the URI
     * implies. The single-row codes set an "_id = ?" clause, append the id as the last argument,
     * and then fall through to their table case. For example, collection/7 with the user clause
     * "bpm > ?" and ["120"] gives "bpm > ? AND (_id = ?)" with ["120", "7"]. The caller's clause
     * comes first, so its arguments stay ahead of the URI's.
     */
    private QueryParameters getQueryParameters(Uri uri, String userWhere, String[] userWhereArgs) {
        QueryParameters result = new QueryParameters();
        String where = null;
        // appendSelectionArgs returns a new array with the extra value at the end, or just the
        // extra values when userWhereArgs is null.
        result.whereArgs = userWhereArgs;

        int code = sUriMatcher.match(uri);
        switch (code) {
            case COLLECTION_ID:
                where = BaseColumns._ID + " = ?";
                result.whereArgs = DatabaseUtils.appendSelectionArgs(userWhereArgs, new String[]{uri.getLastPathSegment()});
            case COLLECTION:
                result.table = "collection";
                break;

            case COLLECTIONCLOUD_ID:
                where = BaseColumns._ID + " = ?";
                result.whereArgs = DatabaseUtils.appendSelectionArgs(userWhereArgs, new String[]{uri.getLastPathSegment()});
            case COLLECTIONCLOUD:
                result.table = "collectionCloud";
                break;

            case MYMIXES_ID:
                where = BaseColumns._ID + " = ?";
                result.whereArgs = DatabaseUtils.appendSelectionArgs(userWhereArgs, new String[]{uri.getLastPathSegment()});
            case MYMIXES:
                result.table = "myMixes";
                break;

            case HISTORY_ID:
                where = BaseColumns._ID + " = ?";
                result.whereArgs = DatabaseUtils.appendSelectionArgs(userWhereArgs, new String[]{uri.getLastPathSegment()});
            case HISTORY:
                result.table = "history";
                break;

            // The historyTracks codes leave the table unset here, because query builds their
            // parameters itself.
            case HISTORY_TRACKS_REF_TABLE:
            case HISTORY_TRACKS_ID:
            case HISTORY_TRACKS:
                break;
            // An album URI filters the collection table by album_id; for example,
            // collection/album/12 becomes "album_id = ?" with ["12"] appended.
            case COLLECTION_ALBUM_ID:
                where = "album_id" + " = ?";
                result.whereArgs = DatabaseUtils.appendSelectionArgs(userWhereArgs, new String[]{uri.getLastPathSegment()});
                result.table = "collection";
                break;
            case QUEUE:
                // The table here is the QUEUE_TRACKS subquery, so the caller's selection and sort
                // apply to its column aliases. The LEFT JOIN keeps queue rows that have no
                // collection match, with null track columns.
                result.table = QUEUE_TRACKS;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // When both clauses exist, only the URI's part is put in parentheses. With no user clause,
        // the URI's clause, which may be null, is used as it stands.
        if (!TextUtils.isEmpty(userWhere)) {
            if (!TextUtils.isEmpty(where)) {
                result.where = userWhere + " AND (" + where + ")";
            } else {
                result.where = userWhere;
            }
        } else {
            result.where = where;
        }
        return result;
    }

    /**
     * Queries the table named by the URI through SQLiteQueryBuilder, with the caller's projection,
     * selection and sort order. The historyTracks codes go their own way: either a raw UNION ALL
     * over the three referenced tables, or a plain query on historyTracks when only its own
     * columns are wanted. Every returned cursor is registered on the request URI, so the
     * notifyChange calls in the write methods make observers re-query.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int code = sUriMatcher.match(uri);
        // This also validates the URI: an unmatched URI throws here, before any database work.
        QueryParameters param = getQueryParameters(uri, selection, selectionArgs);
        Cursor c = null;

        // Queries on historyTracks join the referenced tables with UNION ALL.
        // A plain cursor on historyTracks is returned when the projection only
        // holds historyTracks columns.
        if (code == HISTORY_TRACKS_ID || code == HISTORY_TRACKS_REF_TABLE || code == HISTORY_TRACKS) {
            param = new QueryParameters();
            param.table = "historyTracks";
            param.where = selection;
            param.whereArgs = selectionArgs;
            // The plain-table path needs a projection, and a selection that is null or exactly
            // "history_id=?" or "ref_id=?" (ignoring case). The loop below then clears the flag if
            // any projected column is outside the five historyTracks columns.
            boolean projectionIsHistoryPureColumns = projection != null && (selection == null || selection.equalsIgnoreCase("history_id" + "=?") || selection.equalsIgnoreCase("ref_id" + "=?"));

            if (projection != null) {
                for (int i = 0; i < projection.length; i++) {
                    String p = projection[i];
                    if (projectionIsHistoryPureColumns) {
                        if (!(p.equals("ref_id") ||
                                p.equals("track_number") ||
                                p.equals("start_time") ||
                                p.equals("end_time") ||
                                p.equals("history_id")))
                            projectionIsHistoryPureColumns = false;
                    }
                    // Any _id entry is rewritten in the caller's own array, so the change is
                    // visible to the caller after the call.
                    if (p.equals(BaseColumns._ID)) {
                        projection[i] = "historyTracks" + "." + BaseColumns._ID + " AS " + BaseColumns._ID;
                    }
                }
            }

            // The statement has three SELECTs joined by UNION ALL, one per referenced table. Each
            // SELECT must list the same eleven columns in the same order: track_number, _id,
            // title, ref_table, artist, _data, cover, bpm, duration, harmonic_key and start_time.
            if (!projectionIsHistoryPureColumns) {
                SQLiteDatabase db = crossMediaDb.getReadableDatabase();
                StringBuilder queryBuilder = new StringBuilder();
                queryBuilder.append("SELECT ");
                // Common columns to be included in UNION
                queryBuilder.append("track_number").append(" , ")
                        .append("collection").append(".")
                        .append(BaseColumns._ID).append(" AS ").append(BaseColumns._ID).append(" , ")
                        .append("collection").append(".")
                        .append("title").append(" AS ")
                        .append("title").append(" , ")
                        .append("ref_table").append(", ")
                        .append("collection").append(".")
                        .append("artist").append(" AS ").append("artist").append(" , ")
                        .append("collection").append(".")
                        .append("_data").append(" AS ")
                        .append("_data").append(" , ")
                        .append("collection").append(".")
                        .append("album_id").append(" AS cover, ")
                        .append("collection").append(".")
                        .append("bpm").append(" AS ")
                        .append("bpm").append(" , ")
                        .append("collection").append(".")
                        .append("duration").append(" AS ")
                        .append("duration").append(" , ")
                        .append("collection").append(".")
                        .append("harmonic_key").append(" AS ")
                        .append("harmonic_key").append(" , ")
                        .append("start_time");


                queryBuilder.append(" FROM ");
                queryBuilder.append("historyTracks").append(" , ")
                        .append("collection");
                queryBuilder.append(" WHERE ");
                queryBuilder.append("history_id").append("=?");
                queryBuilder.append(" AND ");
                queryBuilder.append("(");
                // This row is joined only when ref_id points into collection and ref_table names
                // collection. The second and third SELECTs do the same for myMixes and
                // collectionCloud.
                queryBuilder.append("collection").append(".").append(BaseColumns._ID).append(" = ").append("ref_id");
                queryBuilder.append(" AND ");
                queryBuilder.append("ref_table").append(" = '").append("collection").append("'");
                queryBuilder.append(")");

                // myMixes has no artist, bpm or key columns, so the localized personal-mix text is
                // inlined between single quotes as the artist, an empty string stands in for bpm
                // and -1 for harmonic_key.
                queryBuilder.append(" UNION ALL SELECT ");
                // Common columns to be included in UNION
                queryBuilder.append("track_number").append(" , ")
                        .append("myMixes").append(".")
                        .append(BaseColumns._ID).append(" AS ").append(BaseColumns._ID).append(" , ")
                        .append("myMixes").append(".")
                        .append("title").append(" AS ")
                        .append("title").append(" , ")
                        .append("ref_table").append(", ")
                        .append("'" + getContext().getResources().getString(R.string.personal_mix) + "'").append(" AS ")
                        .append("artist").append(" , ")
                        .append("myMixes").append(".")
                        .append("_data").append(" AS ")
                        .append("_data").append(" , ")
                        .append("myMixes").append(".")
                        .append("cover_art").append(" AS cover, ")
                        .append(" '' ").append(" AS ")
                        .append("bpm").append(" , ")
                        .append("myMixes").append(".")
                        .append("duration").append(" AS ")
                        .append("duration").append(" , ")
                        .append(" -1 ").append(" AS ")
                        .append("harmonic_key").append(" , ")
                        .append("start_time");
                queryBuilder.append(" FROM ");
                queryBuilder.append("historyTracks").append(" , ")
                        .append("myMixes");
                queryBuilder.append(" WHERE ");
                queryBuilder.append("history_id").append("=?");
                queryBuilder.append(" AND ");
                queryBuilder.append("(");
                queryBuilder.append("myMixes").append(".").append(BaseColumns._ID).append(" = ").append("ref_id");
                queryBuilder.append(" AND ");
                queryBuilder.append("ref_table").append(" = '").append("myMixes").append("'");
                queryBuilder.append(")");

                queryBuilder.append(" UNION ALL SELECT ");
                // Common columns to be included in UNION
                queryBuilder.append("track_number").append(" , ")
                        .append("collectionCloud").append(".")
                        .append(BaseColumns._ID).append(" AS ").append(BaseColumns._ID).append(" , ")
                        .append("collectionCloud").append(".")
                        .append("title").append(" AS ")
                        .append("title").append(" , ")
                        .append("ref_table").append(", ")
                        .append("collectionCloud").append(".")
                        .append("artist").append(" AS ")
                        .append("artist").append(" , ")
                        .append("collectionCloud").append(".")
                        .append("_data").append(" AS ")
                        .append("_data").append(" , ")
                        .append("collectionCloud").append(".")
                        .append("cover_art").append(" AS cover, ")
                        .append("collectionCloud").append(".")
                        .append("bpm").append(" AS ")
                        .append("bpm").append(" , ")
                        .append("collectionCloud").append(".")
                        .append("duration").append(" AS ")
                        .append("duration").append(" , ")
                        .append(" -1 ").append(" AS ")
                        .append("harmonic_key").append(" , ")
                        .append("start_time");
                queryBuilder.append(" FROM ");
                queryBuilder.append("historyTracks").append(" , ")
                        .append("collectionCloud");
                queryBuilder.append(" WHERE ");
                queryBuilder.append("history_id").append("=?");
                queryBuilder.append(" AND ");
                queryBuilder.append("(");
                queryBuilder.append("collectionCloud").append(".").append(BaseColumns._ID).append(" = ").append("ref_id");
                queryBuilder.append(" AND ");
                queryBuilder.append("ref_table").append(" = '").append("collectionCloud").append("'");
                queryBuilder.append(")");
                // ORDER BY after the last SELECT sorts the whole union, so tracks from all three
                // tables come back interleaved by track_number.
                queryBuilder.append(" ORDER BY ").append("track_number");
                // Each SELECT has one history_id placeholder, so the history id from segment 1 is
                // bound three times. No other part of the URI, and none of the projection,
                // selection, arguments or sort order, reaches this statement.
                c = db.rawQuery(queryBuilder.toString(), new String[]{
                        uri.getPathSegments().get(1),
                        uri.getPathSegments().get(1),
                        uri.getPathSegments().get(1)
                });
                c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;
            } else {
                // For history/5/tracks with the selection "history_id=?" and ["5"], the result is
                // "(history_id=?) AND (history_id=?)" with ["5", "5"].
                qb.setTables("historyTracks");
                param.where = DatabaseUtils.concatenateWhere(selection, "history_id" + "=?");
                param.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getPathSegments().get(1)});
                // For the single-track code, the where and arguments are rebuilt from the caller's
                // selection and the last segment, replacing the history_id condition set just
                // above.
                if (code == HISTORY_TRACKS_ID) {
                    param.where = DatabaseUtils.concatenateWhere(selection, "historyTracks" + "." + BaseColumns._ID + "=?");
                    param.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                }
            }
        }

        // Both the ordinary tables and the plain historyTracks case end here; a null projection
        // makes SQLiteQueryBuilder select every column.
        SQLiteDatabase db = crossMediaDb.getReadableDatabase();
        qb.setTables(param.table);

        c = qb.query(db, projection, param.where, param.whereArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    /**
     * Puts the path items in front of the suffix; for example, ["a", "b"] and ["c"] give ["a",
     * "b", "c"]. An empty list returns the suffix unchanged, even when it is null, and a null
     * suffix with a non-empty list gives just the path items.
     */
    private String[] combine(List<String> path, String[] suffix) {
        int pre = path.size();
        if (pre != 0) {
            int post = (suffix != null ? suffix.length : 0);
            String[] save = new String[pre + post];
            for (int i = 0; i < pre; ++i)
                save[i] = path.get(i);
            for (int i = 0; i < post; ++i)
                save[i + pre] = suffix[i];
            suffix = save;
        }
        return suffix;
    }

    /**
     * Returns a new array one longer than the input, with extra last; for example, ["x"] and "5"
     * give ["x", "5"], and a null array gives ["5"].
     */
    private String[] combine(String[] array, String extra) {
        int pre = (array != null ? array.length : 0);
        String[] save = new String[pre + 1];
        for (int i = 0; i < pre; ++i)
            save[i] = array[i];
        save[save.length - 1] = extra;
        return save;
    }

    /**
     * Builds relation followed by "(T._id= ref_id AND ref_table= 'T')" and appends it to the
     * builder's WHERE. The relation string supplies any connector; for example, " OR " with
     * "myMixes" adds " OR (myMixes._id= ref_id AND ref_table= 'myMixes')".
     */
    protected void appendHistoryRefTableAndId(SQLiteQueryBuilder qb, String relation, String refTableName) {
        StringBuilder condition = new StringBuilder();
        condition.append(relation);
        condition.append("(");
        condition.append(refTableName).append(".").append(BaseColumns._ID).append("= ").append("ref_id").append(" AND ").append("ref_table").append("= '").append(refTableName).append("'");
        condition.append(")");
        qb.appendWhere(condition);
    }

    /**
     * Only the directory codes and the three historyTracks codes are accepted, so single-row URIs
     * such as collection/7 throw. Rows change under CONFLICT_REPLACE, except for historyTracks,
     * which uses CONFLICT_IGNORE. The historyTracks cases narrow the selection by path segments in
     * the same way as delete.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = null;
        int conflictAlgorithm = SQLiteDatabase.CONFLICT_REPLACE;
        SQLiteDatabase db = crossMediaDb.getWritableDatabase();
        int code = sUriMatcher.match(uri);
        switch (code) {
            case HISTORY:
                table = "history";
                break;
            case MYMIXES:
                table = "myMixes";
                break;
            case COLLECTION:
                table = "collection";
                break;
            case COLLECTIONCLOUD:
                table = "collectionCloud";
                break;
            case QUEUE:
                table = "queue";
                break;
            case HISTORY_TRACKS_REF_TABLE:
            case HISTORY_TRACKS_ID:
            case HISTORY_TRACKS:
                table = "historyTracks";
                conflictAlgorithm = SQLiteDatabase.CONFLICT_IGNORE;
                if (selection != null) {
                    selection += " AND " + "history_id" + " = ?";
                } else {
                    selection = "history_id" + " = ?";
                }
                selectionArgs = combine(selectionArgs, uri.getPathSegments().get(1));

                if (code == HISTORY_TRACKS_REF_TABLE) {
                    selection += " AND " + "ref_table" + " =? ";
                    selectionArgs = combine(selectionArgs, uri.getPathSegments().get(2));
                }
                if (code == HISTORY_TRACKS_ID) {
                    selection += " AND " + BaseColumns._ID + " =? ";
                    // Segment 3 is the second number of collectionCloud/#/tracks/#; for example,
                    // collectionCloud/3/tracks/9 binds ["3", "9"].
                    selectionArgs = combine(selectionArgs, uri.getPathSegments().get(3));
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Under REPLACE, an update that would break a uniqueness constraint removes the existing
        // clashing rows instead of failing. Under IGNORE, the clashing row is left as it was.
        int count = db.updateWithOnConflict(table, values, selection, selectionArgs, conflictAlgorithm);
        // The notification goes out even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Inserts every value set inside one transaction, so an exception on any row rolls back the
     * whole batch. collection acts as an upsert keyed on track_id, historyTracks rows get their
     * history_id from the URI, and the other tables replace rows that clash. The result is
     * values.length whether rows were added, updated or replaced.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int uriType = sUriMatcher.match(uri);
        String tableName;

        switch (uriType) {
            case MYMIXES:
                tableName = "myMixes";
                break;
            case COLLECTION:
                tableName = "collection";
                break;
            case COLLECTIONCLOUD:
                tableName = "collectionCloud";
                break;
            case HISTORY:
                tableName = "history";
                break;
            case HISTORY_TRACKS:
                tableName = "historyTracks";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase sqlDB = crossMediaDb.getWritableDatabase();
        sqlDB.beginTransaction();
        int numInserted;
        try {
            if (uriType == COLLECTION) {
                for (ContentValues contentValue : values) {
                    // On an ignored conflict the row is updated in place. Each value set must
                    // carry track_id, since a missing one unboxes null and throws, and remove
                    // takes it out of the caller's ContentValues so the update leaves the key
                    // alone.
                    if (sqlDB.insertWithOnConflict(tableName, null, contentValue, SQLiteDatabase.CONFLICT_IGNORE) <= 0) {
                        long trackId = contentValue.getAsLong("track_id");
                        contentValue.remove("track_id");
                        sqlDB.update(tableName, contentValue, "track_id" + " = ? ", new String[]{trackId + ""});
                    }
                }
            } else if (uriType == HISTORY_TRACKS) {
                // Stored as the raw segment string, for example "5" from history/5/tracks.
                String historyId = uri.getPathSegments().get(1);
                for (ContentValues contentValue : values) {
                    contentValue.put("history_id", historyId);
                    sqlDB.insertWithOnConflict(tableName, null, contentValue, SQLiteDatabase.CONFLICT_REPLACE);
                }
            } else {
                for (ContentValues contentValue : values) {
                    sqlDB.insertWithOnConflict(tableName, null, contentValue, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            // Without this call endTransaction rolls everything back; the notification and count
            // are reached only when no row threw.
            sqlDB.setTransactionSuccessful();
            getContext().getContentResolver().notifyChange(uri, null);
            numInserted = values.length;

        } finally {
            sqlDB.endTransaction();
        }
        return numInserted;
    }

    static {
        // This runs after the AUTHORITY block above because of its place in the class.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, "collection", COLLECTION);
        sUriMatcher.addURI(AUTHORITY, "collection/#", COLLECTION_ID);
        // "album" is not numeric, so collection/album/12 cannot match collection/#.
        sUriMatcher.addURI(AUTHORITY, "collection/album/#", COLLECTION_ALBUM_ID);

        sUriMatcher.addURI(AUTHORITY, "myMixes", MYMIXES);
        sUriMatcher.addURI(AUTHORITY, "myMixes/#", MYMIXES_ID);

        sUriMatcher.addURI(AUTHORITY, "collectionCloud", COLLECTIONCLOUD);
        sUriMatcher.addURI(AUTHORITY, "collectionCloud/#", COLLECTIONCLOUD_ID);

        sUriMatcher.addURI(AUTHORITY, "history", HISTORY);
        sUriMatcher.addURI(AUTHORITY, "history/#", HISTORY_ID);
        sUriMatcher.addURI(AUTHORITY, "history/#/tracks", HISTORY_TRACKS);
        // The * matches any single segment, which then serves as the ref_table value.
        sUriMatcher.addURI(AUTHORITY, "history/#/*/tracks", HISTORY_TRACKS_REF_TABLE);
        // This is the one pattern under collectionCloud that maps to a historyTracks code; the
        // first number is used as the history id and the last as the track row id.
        sUriMatcher.addURI(AUTHORITY, "collectionCloud/#/tracks/#", HISTORY_TRACKS_ID);

        // Only this path segment maps to QUEUE, while the SQL uses the table name queue.
        sUriMatcher.addURI(AUTHORITY, "Queue", QUEUE);
    }
}
