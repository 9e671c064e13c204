/*
 * Lifecycle contract for a downloader: starting and finishing a download, and pause, resume and
 * stop hooks.
 */
package com.ralrovan.nuogameentry.ExpansionDownloader;

import android.content.pm.PackageManager;

public interface ExpansionDownloader {
	void Finish();
	void BeginDownload() throws PackageManager.NameNotFoundException;
	void onPause();
	void onResume();
	void onStop();
}
