/*
 * Shares a screenshot of the game view through the system share chooser in two steps.
 * shareScreenshotAndroid marks a share as in progress, keeps the optional text and asks the view
 * to read back its pixels. presentScreenshot then takes a bitmap, writes it as a JPEG into the app
 * cache, wraps it in a content URI and starts the chooser. The mbIsSharing flag blocks overlapping
 * shares; it is cleared on each failure path in presentScreenshot and when onActivityResult sees
 * the chooser's request code.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class NuoShare
{
    /// Singleton NuoShare reference
    private static NuoShare mSingleton = null;
    private Activity mActivity = null;
    private String mOptionalText = null;
    private boolean mbIsSharing = false;
    /**
     * Links the chooser launch in presentScreenshot to its result in onActivityResult.
     */
    private static int NUO_SHARE_INTENT_REQUEST_CODE = 10;

    private NuoShare(Activity activity)
    {
        this.mActivity = activity;
    }

    private static File cacheScreenshot(Activity activity, Bitmap bitmap)
    {
        File file = null;
        // The images subfolder of the cache directory; the FileProvider configuration must expose
        // this path for getUriForFile to succeed.
        File cachePath = new File(activity.getCacheDir(), "images");
        if (!cachePath.exists())
        {
            cachePath.mkdirs();
        }

        // The file name is fixed, so each screenshot overwrites the previous one.
        file = new File(cachePath, "Spellfire_Screenshot.jpeg");
        try (FileOutputStream stream = new FileOutputStream(file))
        {
            // Quality 100 is the highest JPEG setting; a null return from this method tells the
            // caller to abandon the share.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
        } catch (FileNotFoundException ex)
        {
            NuoLog.reportError("NuoShare: Failed to save screenshot. File not found!", ex);
            return null;
        }
        catch (IOException ex)
        {
            NuoLog.reportError("NuoShare: Failed to compress screenshot!", ex);
            return null;
        }

        return file;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == NUO_SHARE_INTENT_REQUEST_CODE)
        {
            try
            {
                // Any result for this code, whether the user shared or cancelled, ends the share
                // so a new one can start.
                mSingleton.mbIsSharing = false;
            }
            catch (NullPointerException ex)
            {
                NuoLog.reportError("Unable to process activity result. The singleton member is not initialized!", ex);
            }
        }
    }

    // Create instance of NuoShare.
    public static void onCreate(Activity activity)
    {
        mSingleton = new NuoShare(activity);
    }

    // Save the screenshot to the cache and share it through a chooser.
    public static void presentScreenshot(Bitmap bitmap)
    {
        try
        {
            File file = null;
            if (bitmap != null)
            {
                file = cacheScreenshot(mSingleton.mActivity, bitmap);
            }
            // A null bitmap or a failed write ends the share without showing anything.
            if (file == null)
            {
                mSingleton.mbIsSharing = false;
                return;
            }

            Uri bmpUri = null;
            try
            {
                // The authority is the package name plus ".fileprovider" and has to match the
                // provider declared in the manifest. A mismatch makes getUriForFile throw, which
                // lands in the catch below and clears the flag.
                String authority = mSingleton.mActivity.getApplicationContext().getPackageName() + ".fileprovider";
                bmpUri = FileProvider.getUriForFile(mSingleton.mActivity, authority, file);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // Lets the receiving app read the content URI without needing its own storage
                // permission.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType(mSingleton.mActivity.getContentResolver().getType(bmpUri));
                shareIntent.putExtra(Intent.EXTRA_TEXT, mSingleton.mOptionalText);
                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);

                // The chooser is launched only when some activity can handle the send intent;
                // otherwise the error is reported and the flag cleared.
                if (shareIntent.resolveActivity(mSingleton.mActivity.getPackageManager()) != null)
                {
                    ((NuoActivityGame) mSingleton.mActivity)
                        .getNuoView()
                        .setIgnoreSuspendOnce(); // Don't suspend the engine for the share chooser.

                    String pkgName = mSingleton.mActivity.getApplicationInfo().packageName;
                    // Falls back to an empty chooser title when getIdentifier returns 0 because
                    // the string resource is not found.
                    String title = "";
                    int resourceId = mSingleton.mActivity.getResources().getIdentifier(
                        "service_share_screenshot_intent_title",
                        "string",
                        pkgName);
                    if (resourceId != 0)
                    {
                        title = mSingleton.mActivity.getString(resourceId);
                    }

                    mSingleton.mActivity.startActivityForResult(Intent.createChooser(shareIntent, title), NUO_SHARE_INTENT_REQUEST_CODE);
                } else
                {
                    NuoLog.reportError("NuoShare: Failed to handle intent action: " + shareIntent.getAction(), null);
                    mSingleton.mbIsSharing = false;
                }
            } catch (Exception ex)
            {
                NuoLog.reportError("NuoShare: Failed to get ContentUri for screenshot!", ex);
                mSingleton.mbIsSharing = false;
                return;
            }
        }
        catch (NullPointerException ex)
        {
            NuoLog.reportError("Unable to present screenshot. The singleton member is not initialized!", ex);
        }
    }

    // Asks the view to read back its pixels for sharing; ignored while a share is in progress.
    public static void shareScreenshotAndroid(String optionalText)
    {
        try
        {
            // A second request while one is pending is ignored, so only one readback and chooser
            // run at a time.
            if (mSingleton.mbIsSharing)
            {
                return;
            }
            mSingleton.mbIsSharing = true;
            ((NuoActivityGame) mSingleton.mActivity)
                .getNuoView()
                .setShouldReadPixels(true);
            mSingleton.mOptionalText = optionalText;
        }
        catch (NullPointerException ex)
        {
            NuoLog.reportError("Unable to share screenshot. The singleton member is not initialized!", ex);
        }
    }
}
