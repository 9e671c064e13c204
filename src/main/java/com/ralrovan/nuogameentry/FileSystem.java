package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * Where the game data lives. The installer picks one of the candidate "Data" folders and stores
 * it here; Common assets go to that folder's parent. The game hands the stored folder to the
 * engine in onCreate.
 */
public class FileSystem
{
    private static final String PREFERENCES_NAME = "NuoFileSystem";
    private static final String PREFERENCE_DATA_PATH = "PREFERENCE_DATA_PATH";
    private static final String DATA_FOLDER = "Data";

    /**
     * Mounts the data path in the engine. The natives are only there when the libraries loaded.
     */
    public static void onCreate(Activity activity)
    {
        if (NuoApplication.LoadedLibraries())
        {
            NuoApplicationJNI.mountDataPath(getDataPath(activity), Build.SUPPORTED_ABIS[0]);
        }
    }

    public static void onResume(Activity activity)
    {
        NuoLog.log("FileSystem::onResume - data path: " + getDataPath(activity));
    }

    public static void onSuspend(Activity activity)
    {
        NuoLog.log("FileSystem::onSuspend - data path: " + getDataPath(activity));
    }

    /**
     * The folder stored by setDataPath. Until the installer has stored one, this is the internal
     * data folder, so callers always get a path to check (and find it missing or empty before an
     * install).
     */
    public static String getDataPath(Context context)
    {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getString(PREFERENCE_DATA_PATH, getInternalDataPath(context).getPath());
    }

    /**
     * commit writes synchronously, so the path is stored before the installer reports success.
     */
    public static void setDataPath(Context context, File dir)
    {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putString(PREFERENCE_DATA_PATH, dir.getAbsolutePath()).commit();
    }

    /**
     * A folder in internal storage is always accessible; one in external storage only while the
     * external storage is mounted.
     */
    public static boolean isDataPathAccessible(Context context)
    {
        String dataPath = getDataPath(context);
        if (dataPath.startsWith(context.getFilesDir().getAbsolutePath()))
        {
            return true;
        }
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static File getInternalDataPath(Context context)
    {
        return new File(context.getFilesDir(), DATA_FOLDER);
    }

    /**
     * The internal data folder first, then the external one when external storage is mounted.
     */
    public static File[] getDataPathCandidates(Context context)
    {
        ArrayList<File> candidates = new ArrayList<File>();
        candidates.add(getInternalDataPath(context));

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir != null)
            {
                candidates.add(new File(externalFilesDir, DATA_FOLDER));
            }
        }
        return candidates.toArray(new File[candidates.size()]);
    }

    /**
     * The main expansion file as Google Play places it: <obb dir>/main.<versionCode>.<package>.obb
     */
    public static File getExpansionFileFullPath(Context context)
    {
        int versionCode = 0;
        try
        {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            NuoLog.reportError("Unable to read the version code.", e);
        }
        return new File(context.getObbDir(), "main." + versionCode + "." + context.getPackageName() + ".obb");
    }

    /**
     * Free space usable by this app in whole MB, e.g. 5,500,000 bytes gives 5. -1 when the folder
     * doesn't exist, so its space is unknown.
     */
    public static long getAvailableMB(File dir)
    {
        if (!dir.isDirectory())
        {
            return -1;
        }
        return dir.getUsableSpace() / (1024 * 1024);
    }

    /**
     * Deletes a file, or a folder with everything in it. A missing file is left as it is.
     */
    public static void deleteFileRecursive(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                deleteFileRecursive(child);
            }
        }
        file.delete();
    }
}
