// Stand-in for the APK expansion downloader library (not served here): bytes done of the whole download.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo
{
    public long mOverallTotal;
    public long mOverallProgress;

    public DownloadProgressInfo(long overallTotal, long overallProgress)
    {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
    }
}
