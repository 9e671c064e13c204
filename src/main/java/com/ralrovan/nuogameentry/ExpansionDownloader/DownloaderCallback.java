/*
 * Declares the listener a download reports to: a State plus an optional payload, such as the URL
 * string being fetched or a ProgressInfo with byte counts.
 */
package com.ralrovan.nuogameentry.ExpansionDownloader;

public interface DownloaderCallback {
    public enum State {
        STATE_FAILED,
        STATE_FILE_ALREADY_EXISTS,
        STATE_FETCHING_URL,
        STATE_INVALID_URL,
        STATE_DONE,
        STATE_PROGRESS_UPDATE
    }

    class ProgressInfo {
        public long mBytesDownloaded;
        public long mBytesPackageSize;

        ProgressInfo(long bytesDownloaded, long packageSize) {
            mBytesDownloaded = bytesDownloaded;
            mBytesPackageSize = packageSize;
        }
    };

    void StateCallback(State state, Object o);
}
