/*
 * Wraps a ProgressDialog whose setters, except incrementProgress, post their changes to the UI
 * thread with runOnUiThread, so callers on other threads can drive it. The dialog shows either an
 * indeterminate bar with a message or a count such as 3/8 with a percentage. onDestroy stops
 * pending setIndeterminate calls from showing the dialog again.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.WindowManager;

import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicBoolean;

public class NuoProgressBar {
  private Activity mActivity = null;
  private ProgressDialog mProgressBar = null;
  private int mMax = 0;
  private int mCurrPosition = 0;
  /**
   * Cleared by onDestroy. Only setIndeterminate checks it, so a show queued after destruction is
   * skipped.
   */
  private AtomicBoolean mbRunning = null;
  private static final boolean LOG_ENABLED = false;

  public NuoProgressBar(Activity activity) {
    mActivity = activity;
    mbRunning = new AtomicBoolean(true);
    mProgressBar = new ProgressDialog(activity) {
      @Override
      public void onBackPressed() {
        // Back is forwarded to the activity rather than cancelling the dialog, which keeps the
        // dialog open.
        mActivity.onBackPressed();
      }
    };
    // Touches outside the dialog go to the windows behind it instead of being held by the dialog.
    mProgressBar.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    mProgressBar.setTitle("ProgressBar");
    mProgressBar.setIcon(NuoApplication.Configuration().app_icon);
  }

  public void onDestroy() {
    mbRunning.set(false);
    mProgressBar.dismiss();
  }

  public void setMinMax(int min, int max) {
    // The start position is stored on the calling thread; incrementProgress counts up from here.
    mCurrPosition = min;
    mMax = max;
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mProgressBar.setMax(mMax);
        // The dialog fills the pattern with progress and max, e.g. "3/8", and the percent format
        // with two decimals then shows 37.50%.
        mProgressBar.setProgressNumberFormat("%1d/%2d");
        NumberFormat percentFormat = NumberFormat.getPercentInstance();
        percentFormat.setMinimumFractionDigits(2);
        percentFormat.setMaximumFractionDigits(2);
        mProgressBar.setProgressPercentFormat(percentFormat);
        mProgressBar.setIndeterminate(false);
      }
    });
  }

  public void incrementProgress() {
    ++mCurrPosition;
    mProgressBar.setProgress(mCurrPosition);
  }

  public void setIndeterminate(final String message) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mbRunning.get()) {
          mProgressBar.setIndeterminate(true);
          // Null formats hide the count and percentage while the bar is indeterminate.
          mProgressBar.setProgressNumberFormat(null);
          mProgressBar.setProgressPercentFormat(null);
          mProgressBar.setMessage(message);
          mProgressBar.show();
        }
      }
    });
  }

  public void setProgress(final int progress, final int max) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mProgressBar.setIndeterminate(false);
        mProgressBar.setMax(max);
        mProgressBar.setProgress(progress);
        mProgressBar.setProgressNumberFormat("%1d/%2d");
        NumberFormat percentFormat = NumberFormat.getPercentInstance();
        percentFormat.setMinimumFractionDigits(2);
        percentFormat.setMaximumFractionDigits(2);
        mProgressBar.setProgressPercentFormat(percentFormat);
      }
    });
  }

  public void setTitle(final String title) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mProgressBar.setTitle(title);
      }
    });
  }

  public void hide() {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mProgressBar.hide();
      }
    });
  }

  public void show() {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mProgressBar.show();
      }
    });
  }
}
