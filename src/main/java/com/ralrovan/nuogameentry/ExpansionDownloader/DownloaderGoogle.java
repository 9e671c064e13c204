package com.ralrovan.nuogameentry.ExpansionDownloader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;
import com.ralrovan.nuogameentry.FileSystem;
import com.ralrovan.nuogameentry.NuoLog;

/**
 * Google storefront downloader. An expansion file already in place is reported at once; otherwise
 * Google's downloader service (Service) is started and its state changes and progress are passed
 * on to the callback, on the UI thread.
 */
public class DownloaderGoogle implements ExpansionDownloader, IDownloaderClient
{
    private Activity mActivity = null;
    private DownloaderCallback mCallback = null;
    /**
     * Link to the downloader service; null until a download is started.
     */
    private IStub mDownloaderClientStub = null;

    public DownloaderGoogle(Activity activity, DownloaderCallback callback)
    {
        mActivity = activity;
        mCallback = callback;
    }

    @Override
    public void BeginDownload() throws PackageManager.NameNotFoundException
    {
        if (FileSystem.getExpansionFileFullPath(mActivity).exists())
        {
            mCallback.StateCallback(DownloaderCallback.State.STATE_FILE_ALREADY_EXISTS, null);
            return;
        }

        // The download notification brings this activity back
        Intent notifierIntent = new Intent(mActivity, mActivity.getClass());
        notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(mActivity, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        int result = DownloaderClientMarshaller.startDownloadServiceIfRequired(mActivity, pendingIntent, Service.class);
        NuoLog.log("Expansion download service start result: " + result);
        if (result == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
        {
            mCallback.StateCallback(DownloaderCallback.State.STATE_FILE_ALREADY_EXISTS, null);
            return;
        }

        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, Service.class);
        mDownloaderClientStub.connect(mActivity);
    }

    /**
     * Called after the install; the service is no longer listened to.
     */
    @Override
    public void Finish()
    {
        onStop();
        mDownloaderClientStub = null;
    }

    /**
     * The link is kept through a pause; onStop drops it.
     */
    @Override
    public void onPause()
    {
    }

    @Override
    public void onResume()
    {
        if (mDownloaderClientStub != null)
            mDownloaderClientStub.connect(mActivity);
    }

    @Override
    public void onStop()
    {
        if (mDownloaderClientStub != null)
            mDownloaderClientStub.disconnect(mActivity);
    }

    /**
     * IDownloaderClient: the service's reports arrive on the UI thread. A final state (done or
     * failed) ends the listening, so a later reconnect does not report it again.
     */
    @Override
    public void onDownloadStateChanged(int newState)
    {
        NuoLog.log("Expansion download state: " + newState);

        switch (newState)
        {
            case STATE_FETCHING_URL:
            case STATE_CONNECTING:
                mCallback.StateCallback(DownloaderCallback.State.STATE_FETCHING_URL, null);
                break;
            case STATE_COMPLETED:
                Finish();
                mCallback.StateCallback(DownloaderCallback.State.STATE_DONE, null);
                break;
            case STATE_FAILED_UNLICENSED:
            case STATE_FAILED_FETCHING_URL:
            case STATE_FAILED_SDCARD_FULL:
            case STATE_FAILED_CANCELED:
            case STATE_FAILED:
                NuoLog.reportError("Expansion file download failed, state " + newState, null);
                Finish();
                mCallback.StateCallback(DownloaderCallback.State.STATE_FAILED, null);
                break;
            default:
                // Other states leave the progress as it is
                break;
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress)
    {
        mCallback.StateCallback(DownloaderCallback.State.STATE_PROGRESS_UPDATE,
            new DownloaderCallback.ProgressInfo(progress.mOverallProgress, progress.mOverallTotal));
    }
}
