/*
 * Exposes one file, update.apk in the app's cache directory, read-only through a single fixed
 * content URI, so another app given a read grant on that URI can open it. getType reports the APK
 * MIME type for any URI. The query and write operations do nothing and return null or zero.
 */
package net.pelrerex.charge;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the verified download, cacheDir/update.apk, to Android's installer.
 */
public final class UpdateProvider extends ContentProvider {
    public static final Uri URI = Uri.parse("content://net.pelrerex.charge.update/update.apk");

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any URI other than the exact constant, including other paths under the same authority,
        // is rejected before the cache directory is touched.
        if (!URI.equals(uri)) throw new FileNotFoundException(uri.toString());
        // The file is opened read-only whatever mode is asked for, and a missing file also ends in
        // FileNotFoundException.
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "update.apk"),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
