/*
 * Records the wall-clock second of the microphone permission step and of the asset download start
 * and finish, keeping each in static fields. Each value has a flag telling whether it was ever
 * collected. Check the matching is...Collected flag first, since each getter returns 0 until its
 * collect method runs. A later collect call overwrites the earlier value.
 */
package com.ralrovan.nuogameentry;

public class NuoAndroidAnalytics {

    private static long mMicPermissionTimestamp;
    private static boolean mbMicPermissionSet;

    private static long mAssetsDownloadStartTimestamp;
    private static boolean mbDownloadDataStartSet;

    private static long mAssetsDownloadFinishTimestamp;
    private static boolean mbDownloadDataFinishSet;


    public static long getMicPermissionTimestamp() {
        return mMicPermissionTimestamp;
    }

    public static boolean isMicPermissionTimestampDataCollected() {
        return mbMicPermissionSet;
    }

    public static void collectMicPermissionTimestamp() {
        mbMicPermissionSet = true;
        // Integer division truncates to whole seconds since the epoch, so 12,345,999 ms becomes
        // 12,345.
        mMicPermissionTimestamp = System.currentTimeMillis()/1000L;
    }

    public static long getAssetsDownloadStartTimestamp() {
        return mAssetsDownloadStartTimestamp;
    }

    public static boolean isAssetDownloadStartTimestampDataCollected() {
        return mbDownloadDataStartSet;
    }

    public static void collectAssetsDownloadStartTimestamp() {
        mbDownloadDataStartSet = true;
        mAssetsDownloadStartTimestamp = System.currentTimeMillis()/1000L;
    }


    public static long getAssetsDownloadFinishTimestamp() {
        return mAssetsDownloadFinishTimestamp;
    }

    public static boolean isAssetDownloadFinishTimestampDataCollected() {
        return mbDownloadDataFinishSet;
    }

    public static void collectAssetsDownloadFinishTimestamp() {
        mbDownloadDataFinishSet = true;
        mAssetsDownloadFinishTimestamp = System.currentTimeMillis()/1000L;
    }

}
