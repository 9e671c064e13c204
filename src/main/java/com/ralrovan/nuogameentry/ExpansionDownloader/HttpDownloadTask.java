/*
 * Downloads one URL into a file on an AsyncTask worker thread, streaming the bytes into a ".tmp"
 * sibling that onPostExecute, on the UI thread, renames over the destination. The worker reports
 * the fetch start and each chunk's progress through the callback, then returns null for success or
 * an error string, which onPostExecute maps to a final state. A partial wake lock is held from
 * onPreExecute until onPostExecute or onCancelled.
 */
package com.ralrovan.nuogameentry.ExpansionDownloader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.ralrovan.nuogameentry.NuoLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class HttpDownloadTask extends AsyncTask<String, Integer, String> {

  private static final boolean LOG_ENABLED = true;
  /**
   * Returned for a non-200 response; onPostExecute compares by reference, so only this constant,
   * not an equal string, selects STATE_INVALID_URL.
   */
  private static final String ERROR_RESPONSE = "ERROR_RESPONSE";
  private Context mContext = null;
  private PowerManager.WakeLock mWakeLock = null;
  private URLConnection mConnection = null;
  private File mDstFilePathTmp = null;
  private File mDstFilePath = null;
  private InputStream mInputStream = null;
  private OutputStream mOutputStream = null;

  private DownloaderCallback mCallback = null;
  
  public HttpDownloadTask(Context context, DownloaderCallback cb) {
    mContext = context;
    mCallback = cb;
  }

  /**
   * Used for both failure and cancellation: closes whichever streams were opened, deletes the
   * partial temp file and drops the connection, skipping any field still null.
   */
  private void cancel() {
    try {
      if (mInputStream != null) {
        mInputStream.close();
      }
      if (mOutputStream != null) {
        mOutputStream.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    removeFile(mDstFilePathTmp);
    disconnect();
  }

  private void disconnect() {
    if (mConnection != null) {
      if (mConnection instanceof HttpURLConnection) {
        ((HttpURLConnection) mConnection).disconnect();
      } else if (mConnection instanceof HttpsURLConnection) {
        ((HttpsURLConnection) mConnection).disconnect();
      }
    }
  }

  private void removeFile(File file) {
    if (file != null && file.exists()) {
      if (LOG_ENABLED) {
        NuoLog.log("HTTP removing: " + file.getAbsolutePath());
      }
      file.delete();
    }
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    // A partial wake lock keeps the CPU running with the screen off. It is held until
    // onPostExecute or onCancelled releases it.
    PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
    mWakeLock.acquire();
  }

  @Override
  protected String doInBackground(String... paths) {
    // Expects the URL, the destination directory and the file name; any other count ends as
    // STATE_FAILED.
    if (paths.length != 3) {
      return "Requires arg1=url arg2=dstDir arg3=dstFilename";
    }
    try {
      mCallback.StateCallback(DownloaderCallback.State.STATE_FETCHING_URL, paths[0]);
      
      URL url = new URL(paths[0]);
      int responseCode = 0;

      try {
        // Both timeouts are two seconds, and a failure to connect or read the status is only
        // logged, leaving responseCode at 0.
        mConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        mConnection.setConnectTimeout(2000);
        mConnection.setReadTimeout(2000);
        if (mConnection instanceof HttpURLConnection) {
          responseCode = ((HttpURLConnection) mConnection).getResponseCode();
        } else if (mConnection instanceof HttpsURLConnection) {
          responseCode = ((HttpsURLConnection) mConnection).getResponseCode();
        } else {
          return "HTTP Unsupported protocol.";
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
     
      // Example: an unreachable host throws above, responseCode stays 0, and the task returns
      // ERROR_RESPONSE, which becomes STATE_INVALID_URL.
      if (responseCode != HttpURLConnection.HTTP_OK) {
        if (LOG_ENABLED) {
          NuoLog.log("HTTP Resonpose error " + Integer.toString(responseCode) + ": " + url.getPath());
        }
        return ERROR_RESPONSE;
      }

      if (LOG_ENABLED) {
        NuoLog.log("HTTP Downloading: " + url.getPath());
      }
      // This is -1 when the server sends no length, and it is passed on unchanged in ProgressInfo.
      int fileLength = mConnection.getContentLength();
      mInputStream = mConnection.getInputStream();
      mDstFilePath = new File(paths[1], paths[2]);
      mDstFilePathTmp = new File(paths[1], paths[2] + ".tmp");
      // Making a directory at the temp path creates its parents; removeFile then deletes that
      // empty directory or a stale temp file.
      mDstFilePathTmp.mkdirs();
      removeFile(mDstFilePathTmp);
      mOutputStream = new FileOutputStream(mDstFilePathTmp);
      // The buffer holds 131072 bytes, but a read may return fewer; each read sends one progress
      // callback with the running total.
      byte data[] = new byte[1024 * 128];
      int total = 0;
      int count;
      while ((count = mInputStream.read(data)) != -1) {
        // Cancellation is checked once per chunk, and after a cancel AsyncTask calls onCancelled
        // instead of onPostExecute.
        if (isCancelled()) {
          cancel();
          return null;
        }
        mOutputStream.write(data, 0, count);
        total += count;
        mCallback.StateCallback(DownloaderCallback.State.STATE_PROGRESS_UPDATE,
            new DownloaderCallback.ProgressInfo(total, fileLength));
      }
      mOutputStream.close();
      mInputStream.close();
    }
    catch (Exception e) {
      e.printStackTrace();
      return e.getMessage();
    }
    disconnect();
    return null;
  }

  @Override
  protected void onPostExecute(String result) {
    super.onPostExecute(result);
    // A non-null result means failure, so cancel() removes the temp file and the connection before
    // the callback is told.
    if (result != null) {
      if (LOG_ENABLED) {
        NuoLog.log("HTTP Error: " + result);
      }
      cancel();
      if (result == ERROR_RESPONSE) {
        mCallback.StateCallback(DownloaderCallback.State.STATE_INVALID_URL, null);
      } else {
        mCallback.StateCallback(DownloaderCallback.State.STATE_FAILED, null);
      }
    }
    else {
      if (LOG_ENABLED) {
        NuoLog.log("HTTP Done: " + mDstFilePath.getAbsolutePath());
      }
      if (!mDstFilePathTmp.exists()) {
        mCallback.StateCallback(DownloaderCallback.State.STATE_FAILED, null);
      }
      // This works like the temp path: it creates the parents, then clears whatever sits at the
      // final path so renameTo can replace it.
      mDstFilePath.mkdirs();
      removeFile(mDstFilePath);
      if (mDstFilePathTmp.renameTo(mDstFilePath)) {
        mCallback.StateCallback(DownloaderCallback.State.STATE_DONE, null);
      }
      else {
        mCallback.StateCallback(DownloaderCallback.State.STATE_FAILED, null);
      }
    }
    mWakeLock.release();
  }

  @Override
  protected void onCancelled(String result) {
    super.onCancelled(result);
    mWakeLock.release();
  }
}
