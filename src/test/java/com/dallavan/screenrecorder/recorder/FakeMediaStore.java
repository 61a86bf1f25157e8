package com.dallavan.screenrecorder.recorder;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the phone's MediaStore (SQLite needs native code Robolectric lacks on Arm): rows
 * per media type; queries match the "_data LIKE prefix%" the lists use, deletes "_data=?".
 */
public class FakeMediaStore extends ContentProvider {

    final Map<String, List<ContentValues>> tables = new HashMap<>();

    List<ContentValues> rows(Uri uri) {
        String type = uri.getPathSegments().get(1);
        if (!tables.containsKey(type)) tables.put(type, new ArrayList<>());
        return tables.get(type);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String prefix = selection == null ? "" : args != null ? args[0] : selection.replaceAll(".*'(.*)'.*", "$1");
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows(uri)) {
            if (!row.getAsString(MediaStore.MediaColumns.DATA).startsWith(prefix.replace("%", ""))) continue;
            Object[] values = new Object[projection.length];
            for (int i = 0; i < values.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows(uri).add(values);
        return ContentUris.withAppendedId(uri, rows(uri).size());
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int before = rows(uri).size();
        rows(uri).removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
        return before - rows(uri).size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
