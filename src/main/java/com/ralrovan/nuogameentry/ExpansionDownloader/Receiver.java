/*
 * Passes each broadcast, including the alarm that Service targets, to the expansion download
 * library, which starts Service only when a download is still needed; any exception is reported,
 * not thrown.
 */
package com.ralrovan.nuogameentry.ExpansionDownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.ralrovan.nuogameentry.NuoLog;

public class Receiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, Service.class);
		} catch (Exception e) {
			NuoLog.reportError("Error occurred in google's in (BroadcastReceiver) expansion file downloader.", e);
		}
	}
}
