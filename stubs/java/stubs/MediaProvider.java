package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.net.URLConnection;

/**
 * Stand-in for the device's media provider (authority "media"), which Robolectric does not have.
 * MediaScannerConnection asks it to scan a file: it gives a content URI for a file that exists
 * (null otherwise), and the MIME type of such a URI by the file's extension. Tests and the start
 * register it with Robolectric.setupContentProvider(MediaProvider.class, "media").
 */
public final class MediaProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        final File file = arg == null ? null : new File(arg);
        if (!"scan_file".equals(method) || file == null || !file.isFile())
            return null;
        final Bundle result = new Bundle();
        result.putParcelable(Intent.EXTRA_STREAM, new Uri.Builder().scheme("content")
                .authority("media").path("/external/file" + file.getAbsolutePath()).build());
        return result;
    }

    @Override
    public String getType(Uri uri) {
        final String type = URLConnection.guessContentTypeFromName(uri.getPath());
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
