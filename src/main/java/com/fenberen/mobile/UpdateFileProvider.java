/*
 * Serves downloaded update APKs from the updates folder in the app cache through read-only content
 * URIs. uri() builds a content URI on the package's .updates authority with the path segments
 * update and a validated file name. file() reverses that mapping and accepts only that exact
 * shape, the same name pattern, a directory and file that do not resolve elsewhere, and an
 * existing regular file. getType, openFile and query all resolve through file(), and the write
 * operations always throw.
 */
package com.fenberen.mobile;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class UpdateFileProvider extends ContentProvider {
    static Uri uri(Context context, String name) {
        // The strict FenbeRen-x.y.z.apk pattern leaves no room for separators or "..", so a name
        // cannot leave the directory.
        if (!name.matches("FenbeRen-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk"))
            throw new SecurityException("Invalid update filename");
        // The result has exactly two path segments, update and the name, which is the only shape
        // file() accepts.
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority(context.getPackageName() + ".updates").appendPath("update")
            .appendPath(name).build();
    }
    File file(Uri uri) throws FileNotFoundException {
        // Each URI part is checked against what uri() produces, so any other scheme, authority,
        // extra segment or first segment is refused.
        if (!"content".equals(uri.getScheme())
            || !(getContext().getPackageName() + ".updates").equals(uri.getAuthority())
            || uri.getPathSegments().size() != 2 || !"update".equals(uri.getPathSegments().get(0))) {
            throw new SecurityException("Invalid update URI");
        }
        String name = uri.getLastPathSegment();
        if (name == null || !name.matches("FenbeRen-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk")) {
            throw new SecurityException("Invalid update filename");
        }
        File directory = new File(getContext().getCacheDir(), "updates");
        File apk = new File(directory, name);
        try {
            // Reject symlinks: canonical paths must match the plain ones.
            String expectedDirectory = new File(getContext().getCacheDir()
                .getCanonicalFile(), "updates").getPath();
            String expectedApk = new File(directory.getCanonicalFile(), name).getPath();
            if (!directory.getCanonicalPath().equals(expectedDirectory)
                || !apk.getCanonicalPath().equals(expectedApk)) {
                throw new SecurityException("Linked update path");
            }
        } catch (IOException exception) {
            // Canonicalization failures surface as FileNotFoundException, which getType and query
            // turn into null.
            throw new FileNotFoundException("Update path unavailable");
        }
        if (!apk.isFile()) throw new FileNotFoundException("Update not found");
        return apk;
    }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) {
        // A missing file gives null, but an invalid URI still throws SecurityException.
        try { file(uri); return "application/vnd.android.package-archive"; }
        catch (FileNotFoundException ignored) { return null; }
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is accepted; "rw", "w" and even "rt" are refused.
        if (!"r".equals(mode)) throw new SecurityException("Updates are read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] columns, String selection,
        String[] arguments, String order) {
        try {
            File apk = file(uri);
            // Without a projection, the cursor reports name and size.
            if (columns == null) columns = new String[] { OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE };
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] values = new Object[columns.length];
            // Requested columns other than display name and size stay null in the single row.
            for (int i = 0; i < columns.length; ++i) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) values[i] = apk.getName();
                else if (OpenableColumns.SIZE.equals(columns[i])) values[i] = apk.length();
            }
            cursor.addRow(values);
            return cursor;
        } catch (FileNotFoundException ignored) { return null; }
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Read only"); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException("Read only"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { throw new UnsupportedOperationException("Read only"); }
}
