/*
 * Opens a URL from game code in another activity: onCreate stores the activity, and open passes
 * the string to internalOpen, which logs a crash breadcrumb and builds and starts the intent on
 * the UI thread. mailto links become a send intent with recipient and subject, and anything else
 * becomes a view intent. Errors are reported, not thrown.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

public class OpenURL {
	private static OpenURL mSingleton = null;
	private Activity mActivity = null;
	private OpenURL(Activity a) {
		this.mActivity = a;
	}

	final private void internalOpen(final String url) {
		NuoCrashReporting.addBreadcrumb("OpenURL:" + url);

		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					//validate the URL string
					String urlToLoad = url;
					if (!urlToLoad.startsWith("http://") && !urlToLoad.startsWith("https://") && !urlToLoad.startsWith("market://") && !urlToLoad.startsWith("mailto:") && !urlToLoad.startsWith("samsungapps://") && !urlToLoad.startsWith("amzn://")) {
						urlToLoad = "http://" + urlToLoad;
					}

					// create a mail intent for mailto: links, otherwise a view intent
					// for browsing or sending the user to the store
					Intent intent = null;
					if (MailTo.isMailTo(urlToLoad)) {
						MailTo to = MailTo.parse(urlToLoad);

						intent = new Intent(Intent.ACTION_SEND);
						// An empty recipient falls back to a fixed support address.
						intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ (!"".equals(to.getTo()) ? to.getTo() : "support@studio.example") });
						intent.putExtra(Intent.EXTRA_SUBJECT, to.getSubject());
						intent.setType("plain/text");
					} else {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToLoad));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					mActivity.startActivity(intent);
				} catch (Exception e) {
					NuoLog.reportError("Error opening url:'" + url + "'", e);
				}
			}
		});
	}

	public static void onCreate(Activity a) {
    	mSingleton = new OpenURL(a);
    }

	public static void open(final String url) {
		try {
			mSingleton.internalOpen(url);
		} catch(NullPointerException e) {
			NuoLog.reportError("Unable to open URL. The singleton member is not initialized.", e);
		}
	}
}
