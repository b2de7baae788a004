/*
 * Content provider that lets other apps read files from the app's private files directory;
 * CONTENT_URI is set by the variant subclass declared in the manifest.
 */
package mobile.prinovia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves files from the app's private files directory to other apps, one file per URI and only for
 * reading; query, insert, update, delete and getType do no work and return null or zero.
 */
public class DostawcaPlikow extends ContentProvider {

	@Override
	public boolean onCreate() {
		// Returning true reports that the provider loaded; it has no state to set up.
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
		// Only the last path segment of the URI is used as the file name, so a URI ending in
		// /x/wynik.txt opens wynik.txt directly in the files directory.
		final File plik = new File(getContext().getFilesDir(), uri.getLastPathSegment());
		// The requested mode is not consulted, so the descriptor is always read-only; a missing
		// file throws FileNotFoundException to the caller.
		return ParcelFileDescriptor.open(plik, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(final Uri uri) {
		return null;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		return null;
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection,
			final String[] selectionArgs) {
		return 0;
	}

	public static Uri CONTENT_URI;
}
