/*
 * Acts as the media store for the app under the authority "media". addImage, addVideo and addFile
 * write real files into the app's external files directory and record one row per file, keyed by
 * its content URI. query and getType answer from those rows. install clears the table and
 * registers the provider, so it comes before any add in a test.
 */
package org.BraviRa;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * The device's media store as the app reads it: real small files on disk, each answered under
 * content://media/external/{images,video}/media/ID with _id, _display_name, _size, mime_type,
 * _data and orientation.
 */
public class MediaFiles extends ContentProvider {

	/**
	 * Static, so the add methods and the provider instance share one table. It keeps insertion
	 * order, and each row's values follow the order of COLUMNS.
	 */
	private static final Map<Uri, Object[]> ROWS = new LinkedHashMap<>();

	public static void install() {
		ROWS.clear();
		Robolectric.buildContentProvider(MediaFiles.class).create("media");
	}

	/** A real JPEG of the given colour; returns its media URI. */
	public static Uri addImage(String name, int color) {
		// A 64 by 48 bitmap filled with the colour, then written as a JPEG at quality 90.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(AppDriver.app().getExternalFilesDir(null), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return add("images", file, "image/jpeg");
	}

	/** A small MP4 (an ftyp box and an empty mdat); returns its media URI. */
	public static Uri addVideo(String name) {
		return addFile(name, "video", "video/mp4", new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
			'i', 's', 'o', 'm', 'm', 'p', '4', '1', 0, 0, 0, 8, 'm', 'd', 'a', 't' });
	}

	static Uri addFile(String name, String kind, String mime, byte[] bytes) {
		File file = new File(AppDriver.app().getExternalFilesDir(null), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return add(kind, file, mime);
	}

	private static Uri add(String kind, File file, String mime) {
		// Rows are only removed by install's clear, so ids run 1, 2, 3 across images and videos
		// together. The third file added gets .../media/3 under its own kind.
		long id = ROWS.size() + 1;
		Uri uri = Uri.parse("content://media/external/" + kind + "/media/" + id);
		// Orientation is always recorded as 0.
		ROWS.put(uri, new Object[] { id, file.getName(), file.length(), mime, file.getAbsolutePath(), 0 });
		return uri;
	}

	public static File file(Uri uri) {
		return new File((String) ROWS.get(uri)[4]);
	}

	/** The row of a media URI; the thumbnail lookups name only the id. */
	private static Object[] row(Uri uri) {
		// Rows are matched on the last path segment alone, so a thumbnail URI ending in the same
		// id finds the row. Because ids are unique across kinds, this cannot mix up an image and a
		// video.
		for (Map.Entry<Uri, Object[]> e : ROWS.entrySet()) {
			if (e.getKey().getLastPathSegment().equals(uri.getLastPathSegment())) {
				return e.getValue();
			}
		}
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	private static final String[] COLUMNS = { "_id", "_display_name", "_size", "mime_type", "_data", "orientation" };

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		Object[] row = row(uri);
		// The cursor's columns are the requested projection. An unknown id yields an empty cursor.
		MatrixCursor cursor = new MatrixCursor(projection);
		if (row != null) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				// Each requested column is looked up by its position in COLUMNS to pick the
				// matching stored value.
				values[i] = row[java.util.Arrays.asList(COLUMNS).indexOf(projection[i])];
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		Object[] row = row(uri);
		return row == null ? null : (String) row[3];
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
