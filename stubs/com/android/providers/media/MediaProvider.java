// Stand-in for the device's media provider (authority "media", MediaStore.Images), which is part of the
// phone and is not there under Robolectric. It is a stand-in: an in-memory table of the image rows over real
// files in the shared storage's DCIM and Pictures folders. Like the device it scans those folders when it starts,
// dates scanned files by the file (datetaken in ms), sets date_added (seconds) itself on insert, hides pending rows, deletes the file with its row, hands out the
// file through openFile, and notifies observers of every change. Register it with
// Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY).
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MediaProvider extends ContentProvider {
	private static final int IMAGES = 1;
	private static final int IMAGE_ID = 2;

	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		matcher.addURI(MediaStore.AUTHORITY, "*/images/media", IMAGES);
		matcher.addURI(MediaStore.AUTHORITY, "*/images/media/#", IMAGE_ID);
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
				+ " title TEXT, description TEXT, mime_type TEXT, orientation INTEGER DEFAULT 0, date_added INTEGER,"
				+ " date_modified INTEGER, datetaken INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
				+ " _size INTEGER, latitude REAL, longitude REAL, width INTEGER, height INTEGER,"
				+ " is_pending INTEGER DEFAULT 0)");
		scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
		scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		return true;
	}

	/** The media scanner: one row for each picture file already on the storage, dated by the file. */
	private void scan(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName().toLowerCase();
			if (file.isDirectory()) {
				scan(file);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				// Unlike the device's scanner, this fills no bucket_id, bucket_display_name, width
				// or height and reads no EXIF, so orientation stays 0 and latitude and longitude
				// null.
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, file.getPath());
				values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
				values.put(MediaStore.Images.Media.MIME_TYPE, name.endsWith(".png") ? "image/png" : "image/jpeg");
				values.put(MediaStore.Images.Media.DATE_ADDED, file.lastModified() / 1000);
				values.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
				// With no EXIF date the device's scanner takes the file's date as the time taken.
				values.put(MediaStore.Images.Media.DATE_TAKEN, file.lastModified());
				values.put(MediaStore.Images.Media.SIZE, file.length());
				db.insert("images", null, values);
			}
		}
	}

	private String where(Uri uri, String selection) {
		switch (matcher.match(uri)) {
			case IMAGES:
				return selection;
			case IMAGE_ID:
				String byId = "_id=" + ContentUris.parseId(uri);
				return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String where = where(uri, selection);
		where = TextUtils.isEmpty(where) ? "is_pending=0" : "is_pending=0 AND (" + where + ")";
		Cursor cursor = db.query("images", projection, where, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		if (matcher.match(uri) != IMAGE_ID) {
			return "vnd.android.cursor.dir/image";
		}
		Cursor cursor = db.query("images", new String[] { "mime_type" }, "_id=?",
				new String[] { Long.toString(ContentUris.parseId(uri)) }, null, null, null);
		String type = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (matcher.match(uri) != IMAGES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		ContentValues row = new ContentValues(values);
		row.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
		long id = db.insert("images", null, row);
		if (id == -1) {
			return null;
		}
		Uri result = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(result, null);
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = db.update("images", values, where(uri, selection), selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String where = where(uri, selection);
		Cursor cursor = db.query("images", new String[] { "_data" }, where, selectionArgs, null, null, null);
		while (cursor.moveToNext()) {
			if (cursor.getString(0) != null) {
				new File(cursor.getString(0)).delete();
			}
		}
		cursor.close();
		int count = db.delete("images", where, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	/**
	 * A row inserted without a file (MediaStore.Images.Media.insertImage) gets a file of its own in Pictures on
	 * first open: its name, or its name and row id when that file is taken.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (matcher.match(uri) != IMAGE_ID) {
			throw new FileNotFoundException(uri.toString());
		}
		long id = ContentUris.parseId(uri);
		Cursor cursor = db.query("images", new String[] { "_data", "_display_name" }, "_id=" + id, null, null, null, null);
		if (!cursor.moveToFirst()) {
			cursor.close();
			throw new FileNotFoundException(uri.toString());
		}
		String path = cursor.getString(0);
		String name = cursor.getString(1);
		cursor.close();
		// The device gives such a row its file path on insert; this stub makes the file only here,
		// on first open, in Pictures.
		if (path == null) {
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			dir.mkdirs();
			File file = new File(dir, (name != null ? name : "image" + id) + ".jpg");
			if (file.exists()) {
				file = new File(dir, (name != null ? name : "image") + "_" + id + ".jpg");
			}
			try {
				file.createNewFile();
			} catch (IOException e) {
				throw new FileNotFoundException(e.getMessage());
			}
			path = file.getPath();
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, path);
			db.update("images", values, "_id=" + id, null);
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}
}
