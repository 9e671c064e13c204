// Stand-in for androidx.core's FileProvider (not served here). Where the real one reads its roots
// from the provider's xml/file_paths meta-data, this one has one fixed root: the app's cache dir,
// named "cache", so content://<authority>/cache/<path relative to the cache dir> maps to that file.
// Declare it in the manifest as a provider with authority <package>.fileprovider.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

public class FileProvider extends ContentProvider
{
    private static final String ROOT_NAME = "cache";

    public static Uri getUriForFile(Context context, String authority, File file)
    {
        if (context.getPackageManager().resolveContentProvider(authority, 0) == null)
            throw new IllegalArgumentException("No provider declared with authority " + authority);
        String root = canonical(context.getCacheDir());
        String path = canonical(file);
        if (!path.startsWith(root + "/"))
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        String relative = path.substring(root.length() + 1);
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath(ROOT_NAME + "/" + Uri.encode(relative, "/")).build();
    }

    private static String canonical(File file)
    {
        try
        {
            return file.getCanonicalPath();
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
        }
    }

    // The file a content URI of this provider names; a URI outside the root is refused.
    private File getFileForUri(Uri uri)
    {
        String path = uri.getPath();
        String prefix = "/" + ROOT_NAME + "/";
        if (path == null || !path.startsWith(prefix))
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        String root = canonical(getContext().getCacheDir());
        File file = new File(root, path.substring(prefix.length()));
        if (!canonical(file).startsWith(root + "/"))
            throw new SecurityException("Resolved path jumped beyond configured root");
        return file;
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.parseMode(mode));
    }

    // MIME type by the file's extension; unknown ones are application/octet-stream.
    @Override
    public String getType(Uri uri)
    {
        String name = getFileForUri(uri).getName();
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        if (type == null)
            type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    // Receivers ask for the display name and size of the shared file.
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        File file = getFileForUri(uri);
        if (projection == null)
            projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++)
        {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i]))
                row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(projection[i]))
                row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return getFileForUri(uri).delete() ? 1 : 0;
    }
}
