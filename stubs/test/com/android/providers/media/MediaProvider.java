// Stand-in for Android's media provider (the system MediaProvider behind MediaStore, authority
// "media"), which Robolectric lacks. It scans the folder set with setMusicFolder (and its
// subfolders) for audio files when it is created, reads what it can of each file (WAV: RIFF
// header and LIST/INFO tags; MP3: first frame's bitrate and ID3v1 tag; Ogg Vorbis: duration, see
// below; MP4 audio (.m4a, .mp4): the movie header's duration; others: nothing), and answers MediaStore queries from an in-memory SQLite
// database, so selections, arguments and sort orders work as SQL. It serves
//   <volume>/audio/media[/#], audio/albums[/#], audio/artists[/#], audio/artists/#/albums,
//   audio/genres[/#], audio/genres/#/members, audio/playlists[/#], audio/playlists/#/members[/#]
// with the columns the app asks MediaStore for; playlists and their members can be inserted,
// updated and deleted. Other URIs (images, album art) get no rows.
// As on a device, a file keeps its id across rescans (by path; artists, albums and genres by
// name), a new file gets a new, higher id, and a file gone at a rescan is forgotten. The media
// scanner (MediaScannerConnection.scanFile, see ShadowMediaScannerConnection) adds files to the
// running provider through scanFile(File). Ogg Vorbis files get their duration from the
// identification header's rate and the last page's granule.
// The start and tests register it themselves, not through the manifest:
//   MediaProvider.setMusicFolder(folder);
//   Robolectric.buildContentProvider(MediaProvider.class).create("media");
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MediaProvider extends ContentProvider {

    private static final String UNKNOWN = "<unknown>";
    private static File musicFolder = null;

    private static final int AUDIO = 1, AUDIO_ID = 2, ALBUMS = 3, ALBUM_ID = 4, ARTISTS = 5,
            ARTIST_ID = 6, ARTIST_ALBUMS = 7, GENRES = 8, GENRE_ID = 9, GENRE_MEMBERS = 10,
            PLAYLISTS = 11, PLAYLIST_ID = 12, PLAYLIST_MEMBERS = 13, PLAYLIST_MEMBER_ID = 14;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "*/audio/albums", ALBUMS);
        MATCHER.addURI("media", "*/audio/albums/#", ALBUM_ID);
        MATCHER.addURI("media", "*/audio/artists", ARTISTS);
        MATCHER.addURI("media", "*/audio/artists/#", ARTIST_ID);
        MATCHER.addURI("media", "*/audio/artists/#/albums", ARTIST_ALBUMS);
        MATCHER.addURI("media", "*/audio/genres", GENRES);
        MATCHER.addURI("media", "*/audio/genres/#", GENRE_ID);
        MATCHER.addURI("media", "*/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "*/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI("media", "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
        MATCHER.addURI("media", "*/audio/playlists/#/members/#", PLAYLIST_MEMBER_ID);
    }

    // Audio columns shared by the members views (everything but _id).
    private static final String AUDIO_COLUMNS = "_data, _display_name, _size, mime_type, title, date_added,"
            + " date_modified, duration, artist_id, artist, composer, album_id, album, year, track,"
            + " is_music, is_drm";

    private SQLiteDatabase db;

    /** The ids the device's media store has given, kept from one provider (rescan) to the next. */
    private static final Map<String, Long> stableIds = new HashMap<>();
    private static long lastId = 0;
    private final Set<String> scannedPaths = new HashSet<>();

    /** The folder whose audio files the next created provider lists. */
    public static synchronized void setMusicFolder(File folder) {
        musicFolder = folder;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, date_added INTEGER,"
                + " date_modified INTEGER, duration INTEGER, artist_id INTEGER, artist TEXT, composer TEXT,"
                + " album_id INTEGER, album TEXT, year INTEGER, track INTEGER, is_music INTEGER, is_drm INTEGER)");
        db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT UNIQUE)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE audio_genres_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " audio_id INTEGER NOT NULL, genre_id INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE audio_playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " _data TEXT, date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " audio_id INTEGER NOT NULL, playlist_id INTEGER NOT NULL, play_order INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TRIGGER playlist_cleanup DELETE ON audio_playlists BEGIN"
                + " DELETE FROM audio_playlists_map WHERE playlist_id = old._id; END");
        db.execSQL("CREATE VIEW album_info AS SELECT album_id AS _id, album, MIN(artist) AS artist,"
                + " MIN(artist_id) AS artist_id, COUNT(*) AS numsongs, MIN(year) AS minyear,"
                + " MAX(year) AS maxyear, NULL AS album_art FROM audio GROUP BY album_id");
        db.execSQL("CREATE VIEW artist_info AS SELECT artist_id AS _id, artist,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                + " FROM audio GROUP BY artist_id");
        db.execSQL("CREATE VIEW genre_members AS SELECT audio._id AS _id, audio._id AS audio_id, genre_id, "
                + AUDIO_COLUMNS + " FROM audio_genres_map JOIN audio ON audio._id = audio_id");
        db.execSQL("CREATE VIEW playlist_members AS SELECT audio_playlists_map._id AS _id, audio_id,"
                + " playlist_id, play_order, " + AUDIO_COLUMNS
                + " FROM audio_playlists_map JOIN audio ON audio._id = audio_id");
        File folder;
        synchronized (MediaProvider.class) {
            folder = musicFolder;
        }
        if (folder != null) {
            scan(folder);
        }
        synchronized (MediaProvider.class) {
            stableIds.keySet().removeIf(key -> key.startsWith("audio\n") && !scannedPaths.contains(key.substring(6)));
        }
        return true;
    }

    // ---- scanning ----

    private void scan(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file);
            } else {
                String mimeType = mimeTypeOf(file.getName());
                if (mimeType != null) {
                    addAudio(file, mimeType);
                }
            }
        }
    }

    /** The media scanner's part: adds (or reads again) one file; its content URI, or null if not audio. */
    public synchronized Uri scanFile(File file) {
        String mimeType = mimeTypeOf(file.getName());
        if (mimeType == null || !file.isFile()) {
            return null;
        }
        long id = addAudio(file, mimeType);
        notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    private static synchronized long stableId(String table, String key) {
        Long id = stableIds.get(table + "\n" + key);
        if (id == null) {
            id = ++lastId;
            stableIds.put(table + "\n" + key, id);
        }
        return id;
    }

    private static String mimeTypeOf(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".wav")) return "audio/x-wav";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".flac")) return "audio/flac";
        if (lower.endsWith(".m4a") || lower.endsWith(".mp4")) return "audio/mp4";
        if (lower.endsWith(".aac")) return "audio/aac";
        return null;
    }

    private long addAudio(File file, String mimeType) {
        ContentValues tags = new ContentValues();
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            if ("audio/x-wav".equals(mimeType)) {
                readWav(in, tags);
            } else if ("audio/mpeg".equals(mimeType)) {
                readMp3(in, tags);
            } else if ("audio/ogg".equals(mimeType)) {
                readOggVorbis(in, tags);
            } else if ("audio/mp4".equals(mimeType)) {
                readMp4(in, tags);
            }
        } catch (IOException e) {
            // An unreadable file keeps the tags found so far.
        }
        String name = file.getName();
        String title = tags.getAsString("title");
        String artist = tags.getAsString("artist");
        String album = tags.getAsString("album");
        File parent = file.getParentFile();
        ContentValues values = new ContentValues();
        long id = stableId("audio", file.getAbsolutePath());
        scannedPaths.add(file.getAbsolutePath());
        values.put("_id", id);
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        values.put("_size", file.length());
        values.put("mime_type", mimeType);
        values.put("title", title != null ? title : name.substring(0, name.lastIndexOf('.')));
        values.put("date_added", System.currentTimeMillis() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        values.put("duration", tags.containsKey("duration") ? tags.getAsLong("duration") : 0L);
        values.put("artist_id", idOf("artists", "artist", artist != null ? artist : UNKNOWN));
        values.put("artist", artist != null ? artist : UNKNOWN);
        values.put("composer", tags.getAsString("composer"));
        album = album != null ? album : (parent != null ? parent.getName() : UNKNOWN);
        values.put("album_id", idOf("albums", "album", album));
        values.put("album", album);
        values.put("year", tags.getAsInteger("year"));
        values.put("track", tags.getAsInteger("track"));
        values.put("is_music", 1);
        values.put("is_drm", 0);
        db.delete("audio_genres_map", "audio_id = ?", new String[]{String.valueOf(id)});
        long audioId = db.insertWithOnConflict("audio", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        String genre = tags.getAsString("genre");
        if (audioId >= 0 && genre != null) {
            ContentValues map = new ContentValues();
            map.put("audio_id", audioId);
            map.put("genre_id", idOf("genres", "name", genre));
            db.insert("audio_genres_map", null, map);
        }
        return id;
    }

    private long idOf(String table, String column, String value) {
        ContentValues values = new ContentValues();
        values.put("_id", stableId(table, value));
        values.put(column, value);
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return DatabaseUtils.longForQuery(db, "SELECT _id FROM " + table + " WHERE " + column + " = ?", new String[]{value});
    }

    private static void putTag(ContentValues tags, String key, String value) {
        if (value != null && !value.trim().isEmpty() && !tags.containsKey(key)) {
            tags.put(key, value.trim());
        }
    }

    private static void putNumber(ContentValues tags, String key, String value) {
        if (value == null || tags.containsKey(key)) {
            return;
        }
        // "3/12" for a track number, "2004-05-01" for a date: the leading digits count.
        String digits = value.trim().replaceFirst("^(\\d+).*$", "$1");
        try {
            tags.put(key, Long.parseLong(digits));
        } catch (NumberFormatException e) {
            // Not a number: left out.
        }
    }

    /** RIFF/WAVE: duration from the fmt byte rate and the data size; tags from LIST/INFO. */
    private static void readWav(RandomAccessFile in, ContentValues tags) throws IOException {
        byte[] header = new byte[12];
        in.readFully(header);
        if (!"RIFF".equals(ascii(header, 0, 4)) || !"WAVE".equals(ascii(header, 8, 4))) {
            return;
        }
        long byteRate = 0;
        long dataSize = -1;
        byte[] chunkHeader = new byte[8];
        while (in.getFilePointer() + 8 <= in.length()) {
            in.readFully(chunkHeader);
            String id = ascii(chunkHeader, 0, 4);
            long size = le32(chunkHeader, 4);
            long next = in.getFilePointer() + size + (size & 1);
            if ("fmt ".equals(id) && size >= 16) {
                byte[] fmt = new byte[16];
                in.readFully(fmt);
                byteRate = le32(fmt, 8);
            } else if ("data".equals(id)) {
                dataSize = Math.min(size, in.length() - in.getFilePointer());
            } else if ("LIST".equals(id) && size >= 4) {
                byte[] list = new byte[(int) Math.min(size, in.length() - in.getFilePointer())];
                in.readFully(list);
                if ("INFO".equals(ascii(list, 0, 4))) {
                    readInfo(list, tags);
                }
            }
            in.seek(next);
        }
        if (byteRate > 0 && dataSize >= 0) {
            tags.put("duration", dataSize * 1000 / byteRate);
        }
    }

    private static void readInfo(byte[] list, ContentValues tags) {
        int pos = 4;
        while (pos + 8 <= list.length) {
            String id = ascii(list, pos, 4);
            int size = (int) le32(list, pos + 4);
            int start = pos + 8;
            if (size < 0 || start + size > list.length) {
                return;
            }
            String value = new String(list, start, size, StandardCharsets.UTF_8).replace("\u0000", "");
            if ("INAM".equals(id)) putTag(tags, "title", value);
            else if ("IART".equals(id)) putTag(tags, "artist", value);
            else if ("IPRD".equals(id)) putTag(tags, "album", value);
            else if ("IGNR".equals(id)) putTag(tags, "genre", value);
            else if ("ICRD".equals(id)) putNumber(tags, "year", value);
            else if ("ITRK".equals(id) || "IPRT".equals(id)) putNumber(tags, "track", value);
            pos = start + size + (size & 1);
        }
    }

    private static final int[] MPEG1_L3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_L3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    /** MP3: tags from an ID3v1 tag; duration from the first frame's bitrate (constant bitrate). */
    private static void readMp3(RandomAccessFile in, ContentValues tags) throws IOException {
        long end = in.length();
        if (end >= 128) {
            byte[] tag = new byte[128];
            in.seek(end - 128);
            in.readFully(tag);
            if ("TAG".equals(ascii(tag, 0, 3))) {
                putTag(tags, "title", latin1(tag, 3, 30));
                putTag(tags, "artist", latin1(tag, 33, 30));
                putTag(tags, "album", latin1(tag, 63, 30));
                putNumber(tags, "year", latin1(tag, 93, 4));
                if (tag[125] == 0 && tag[126] != 0) {
                    tags.put("track", tag[126] & 0xFF);
                }
                end -= 128;
            }
        }
        long start = 0;
        byte[] head = new byte[10];
        in.seek(0);
        if (end >= 10) {
            in.readFully(head);
            if ("ID3".equals(ascii(head, 0, 3))) {
                start = 10 + ((head[6] & 0x7F) << 21 | (head[7] & 0x7F) << 14 | (head[8] & 0x7F) << 7 | (head[9] & 0x7F));
            }
        }
        // Look for the first frame sync within 64 KB of the tag.
        byte[] window = new byte[(int) Math.max(0, Math.min(65536, end - start))];
        in.seek(start);
        in.readFully(window);
        for (int i = 0; i + 3 < window.length; i++) {
            if ((window[i] & 0xFF) != 0xFF || (window[i + 1] & 0xE0) != 0xE0) {
                continue;
            }
            int version = (window[i + 1] >> 3) & 3;   // 3 = MPEG 1, 2 = MPEG 2, 0 = MPEG 2.5
            int layer = (window[i + 1] >> 1) & 3;     // 1 = layer III
            int bitrateIndex = (window[i + 2] >> 4) & 0x0F;
            if (layer != 1 || version == 1 || bitrateIndex == 0 || bitrateIndex == 15) {
                continue;
            }
            int kbps = version == 3 ? MPEG1_L3_KBPS[bitrateIndex] : MPEG2_L3_KBPS[bitrateIndex];
            tags.put("duration", (end - start - i) * 8 / kbps);
            return;
        }
    }

    /** Ogg Vorbis: samples (last page's granule position) over the identification header's rate. */
    private static void readOggVorbis(RandomAccessFile in, ContentValues tags) throws IOException {
        byte[] first = new byte[28 + 16];
        if (in.length() < first.length) {
            return;
        }
        in.readFully(first);
        if (!"OggS".equals(ascii(first, 0, 4)) || first[26] != 1 || !"\u0001vorbis".equals(ascii(first, 28, 7))) {
            return;
        }
        long rate = le32(first, 28 + 12);
        byte[] tail = new byte[(int) Math.min(65536, in.length())];
        in.seek(in.length() - tail.length);
        in.readFully(tail);
        for (int i = tail.length - 27; i >= 0; i--) {
            if ("OggS".equals(ascii(tail, i, 4))) {
                long granule = le32(tail, i + 6) | le32(tail, i + 10) << 32;
                if (rate > 0 && granule >= 0) {
                    tags.put("duration", granule * 1000 / rate);
                }
                return;
            }
        }
    }

    /** MP4: the movie header's (moov/mvhd) duration over its time scale. */
    private static void readMp4(RandomAccessFile in, ContentValues tags) throws IOException {
        byte[] type4 = new byte[4];
        for (long at = 0, end = in.length(); at + 8 <= end; ) {
            in.seek(at);
            long size = in.readInt() & 0xFFFFFFFFL;
            in.readFully(type4);
            String type = ascii(type4, 0, 4);
            if ("moov".equals(type)) {
                end = at + size;
                at += 8;
            } else if ("mvhd".equals(type)) {
                int version = in.readUnsignedByte();
                in.skipBytes(version == 1 ? 19 : 11);
                long scale = in.readInt() & 0xFFFFFFFFL;
                long duration = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                if (scale > 0) {
                    tags.put("duration", duration * 1000 / scale);
                }
                return;
            } else if (size < 8) {
                return;
            } else {
                at += size;
            }
        }
    }

    private static String ascii(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, StandardCharsets.US_ASCII);
    }

    private static String latin1(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, StandardCharsets.ISO_8859_1).replace("\u0000", "").trim();
    }

    private static long le32(byte[] b, int offset) {
        return (b[offset] & 0xFFL) | (b[offset + 1] & 0xFFL) << 8 | (b[offset + 2] & 0xFFL) << 16 | (b[offset + 3] & 0xFFL) << 24;
    }

    // ---- queries and writes ----

    /** The table or view a URI reads, and the condition its path puts on the rows. */
    private static final class Target {
        final String table;
        final String where;
        final String[] whereArgs;

        Target(String table, String where, String... whereArgs) {
            this.table = table;
            this.where = where;
            this.whereArgs = whereArgs;
        }
    }

    private static Target targetOf(Uri uri, boolean forWrite) {
        java.util.List<String> s = uri.getPathSegments();
        switch (MATCHER.match(uri)) {
            case AUDIO: return new Target("audio", null);
            case AUDIO_ID: return new Target("audio", "_id = ?", s.get(3));
            case ALBUMS: return new Target("album_info", null);
            case ALBUM_ID: return new Target("album_info", "_id = ?", s.get(3));
            case ARTISTS: return new Target("artist_info", null);
            case ARTIST_ID: return new Target("artist_info", "_id = ?", s.get(3));
            case ARTIST_ALBUMS:
                return new Target("album_info", "_id IN (SELECT album_id FROM audio WHERE artist_id = ?)", s.get(3));
            case GENRES: return new Target("genres", null);
            case GENRE_ID: return new Target("genres", "_id = ?", s.get(3));
            case GENRE_MEMBERS: return new Target("genre_members", "genre_id = ?", s.get(3));
            case PLAYLISTS: return new Target("audio_playlists", null);
            case PLAYLIST_ID: return new Target("audio_playlists", "_id = ?", s.get(3));
            case PLAYLIST_MEMBERS:
                return new Target(forWrite ? "audio_playlists_map" : "playlist_members", "playlist_id = ?", s.get(3));
            case PLAYLIST_MEMBER_ID:
                return new Target(forWrite ? "audio_playlists_map" : "playlist_members",
                        "playlist_id = ? AND _id = ?", s.get(3), s.get(5));
            default: return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target target = targetOf(uri, false);
        if (target == null) {
            return null;
        }
        Cursor cursor = db.query(target.table, projection, DatabaseUtils.concatenateWhere(target.where, selection),
                args(target.whereArgs, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        long id;
        ContentValues row = new ContentValues(values);
        if (match == PLAYLISTS) {
            long now = System.currentTimeMillis() / 1000;
            if (!row.containsKey("date_added")) row.put("date_added", now);
            if (!row.containsKey("date_modified")) row.put("date_modified", now);
            id = db.insert("audio_playlists", null, row);
        } else if (match == PLAYLIST_MEMBERS || match == PLAYLIST_ID) {
            // a playlist's own uri takes members too (the playlist edit copies tracks into it)
            row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
            id = db.insert("audio_playlists_map", null, row);
        } else {
            return null;
        }
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target target = writableTarget(uri);
        if (target == null) {
            return 0;
        }
        int count = db.delete(target.table, DatabaseUtils.concatenateWhere(target.where, selection),
                args(target.whereArgs, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target target = writableTarget(uri);
        if (target == null) {
            return 0;
        }
        int count = db.update(target.table, values, DatabaseUtils.concatenateWhere(target.where, selection),
                args(target.whereArgs, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private static String[] args(String[] pathArgs, String[] selectionArgs) {
        return selectionArgs == null ? pathArgs : DatabaseUtils.appendSelectionArgs(pathArgs, selectionArgs);
    }

    /** Only playlists and their members are written; the scanned files are read-only. */
    private static Target writableTarget(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < PLAYLISTS) {
            return null;
        }
        return targetOf(uri, true);
    }

    /** Tells the observers of this URI, and of the playlists list when members change. */
    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        int match = MATCHER.match(uri);
        if (match != PLAYLISTS) {
            getContext().getContentResolver().notifyChange(
                    MediaStore.Audio.Playlists.getContentUri(uri.getPathSegments().get(0)), null);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
