/*
 * Keeps every row in one in-memory SQLite table and tells media kinds apart by a media_type column
 * taken from the uri path, so a video inserted through the video uri shows up in video and files
 * queries but not in image ones.
 */
package com.dallavan.screenrecorder.home;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Test stand-in for the system media provider (Robolectric has none): one SQLite files table that
 * the video, images and files uris of MediaStore read and write, as the real provider keeps it.
 */
public class FakeMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // create(null) opens a database in memory, so each provider instance starts empty and
        // nothing outlives shutdown.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, _display_name TEXT,"
                + " artist TEXT, album TEXT, album_id INTEGER, is_music INTEGER, duration INTEGER, resolution TEXT,"
                + " _size INTEGER, date_added INTEGER, date_modified INTEGER, mime_type TEXT, media_type INTEGER)");
        return true;
    }

    private static int type(Uri uri) {
        String p = uri.getPath();
        // Video is 3, audio 2, images 1 and anything else 0; e.g. a path containing "/video/media"
        // gives 3.
        return p.contains("/video/") ? 3 : p.contains("/audio/") ? 2 : p.contains("/images/") ? 1 : 0;
    }

    private static String where(Uri uri, String selection) {
        // "1" is always true, so the files uri (type 0) sees every row; the caller's selection is
        // wrapped in parentheses so that any OR inside it stays under the media_type filter.
        String w = type(uri) == 0 ? "1" : "media_type=" + type(uri);
        return selection == null ? w : w + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return db.query("files", projection, where(uri, selection), args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // media_type is always overwritten from the uri, and the returned uri ends in the new row
        // id, e.g. ".../video/media/5", or -1 when SQLite's insert fails.
        values.put("media_type", type(uri));
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("files", null, values)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("files", values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("files", where(uri, selection), args);
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
