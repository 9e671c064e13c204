package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Singleton full-screen video overlay: a black FrameLayout holding a VideoView, a MediaController
 * and a buffering dialog. The static wrappers print the exception and do nothing if onCreate has
 * not run.
 */
public class VideoPlayer
{
  private Activity mActivity = null;
  private VideoView mVideoView = null;
  private FrameLayout mMainFrame = null;
  private MediaController mController = null;
  private ProgressDialog mProgressDialog = null;
  private int mPlayAttempts = 0;
  private String mURL = "";

  static private VideoPlayer mPlayer = null;
  /**
   * Reapplied after each prepare, because showing media UI can bring the system bars back.
   */
  private static int UI_FLAGS = ListenerSystemUI.FLAGS_DEFAULT;
  private static final boolean CONTROLLER_ENABLED = true;
  private static final boolean LOG_ENABLED = false;
  /**
   * A playback error is retried from the last position up to this many times. After that the
   * player stops.
   */
  private static final int MAX_PLAY_ATTEMPTS = 3;

  /**
   * mPlayer is assigned before createVideoPlayer so callbacks created there see this instance.
   */
  private VideoPlayer(Activity aActivity)
  {
    mPlayer = this;
    mActivity = aActivity;

    createVideoPlayer();
  }

  private boolean internalIsPlaying()
  {
    return mVideoView.isPlaying();
  }

  private boolean internalIsVisible()
  {
    return (mVideoView.getVisibility() == View.VISIBLE);
  }

  // Displays the video player assuming it was properly initialized
  private void internalPlay(final String url, final boolean useController, final boolean isAutoPlay)
  {
    mActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // Hidden here and shown again by internalPrepare until onPrepared hides it.
        mProgressDialog.hide();

        try
        {
          // Already on the UI thread, so the URI is set, and playback started when isAutoPlay,
          // before the views are shown.
          internalPrepare(url, isAutoPlay);
          mVideoView.setVisibility(View.VISIBLE);
          mMainFrame.setVisibility(View.VISIBLE);

          if(useController == true)
            mController.setVisibility(View.VISIBLE);
          else
            mController.setVisibility(View.INVISIBLE);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Resets the retry count and remembers the URL so internalReattemptPlay can reload it.
   */
  private void internalPrepare(String url, boolean isAutoPlay)
  {
    mActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        mProgressDialog.show();

        // reset play attempts to 0 whenever we start a play
        mPlayAttempts = 0;

        // store the URL so we can play it again if the player fails
        mURL = url;

        mVideoView.setVideoURI(Uri.parse(url));
        if (isAutoPlay)
          mVideoView.start();
      }
    });
  }

  // Only called when a playback error occurred
  private boolean internalReattemptPlay()
  {
    if (mPlayAttempts < MAX_PLAY_ATTEMPTS)
    {
      NuoLog.logFunctionName("re-attempt");

      try
      {
        // increment play attempts and keep trying for a while...
        mPlayAttempts++;

        // Reloads the same URL and seeks back to where playback failed. A failure at 42000 ms
        // resumes at 42000 ms.
        int position = mVideoView.getCurrentPosition();
        mVideoView.setVideoURI(Uri.parse(mURL));
        mVideoView.seekTo(position);
        mVideoView.start();

        mProgressDialog.show();

        return true;
      }
      catch (IllegalStateException e)
      {
        NuoLog.reportError("Failed to play video:[" + mURL + "] on attempt:[" + mPlayAttempts + "]", e);

        return false;
      }
    }
    else
    {
      NuoLog.reportError(String.format("Playback error: attempted to reconnect %d times, without success: %s\n", MAX_PLAY_ATTEMPTS, mURL), null);

      // kill the video UI
      internalStop();

      NuoLog.logFunctionName("failed attempt");

      return false;
    }
  }

  /**
   * Rebuilds every view, because internalSuspend releases the video surface.
   */
  private void internalResume()
  {
    mActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // Dismissed even when only hidden, so its window goes with the old player.
        mProgressDialog.dismiss();

        // Re-create video and controller every time we resume, because we suspend
        // the video view in 'internalSuspend'. This is done so we can free
        // the surface our player is using between sessions.
        createVideoPlayer();
      }
    });
  }

  // Stops media playback and removes it from view. Leaves the player ready to accept
  // prepare, play, and resume commands.
  private void internalStop()
  {
    mActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        mVideoView.stopPlayback();
        mVideoView.setVisibility(View.INVISIBLE);

        mMainFrame.setVisibility(View.INVISIBLE);

        mController.setVisibility(View.INVISIBLE);
        mController.hide();

        mProgressDialog.hide();

        onPlaybackFinished();
      }
    });
  }

  // Stops playback and suspends the video view to release its media resources.
  private void internalSuspend()
  {
    internalStop();

    mVideoView.suspend();

    mProgressDialog.dismiss();
  }

  // Check to see if video is playing
  public static boolean isPlaying()
  {
    boolean res = false;

    try
    {
      res = mPlayer.internalIsPlaying();
    }
    catch(NullPointerException e)
    {
      e.printStackTrace();
    }

    return res;
  }

  // Check to see if player is visible
  public static boolean isVisible()
  {
    boolean res = false;

    try
    {
      res = mPlayer.internalIsVisible();
    }
    catch(NullPointerException e)
    {
      e.printStackTrace();
    }

    return res;
  }

  // Create the video player using current activity
  public static void onCreate(Activity activity)
  {
    mPlayer = new VideoPlayer(activity);
  }

  // Resumes frame after it was suspended or stopped
  public static void onResume(Activity activity)
  {
    // only resume if the player has been created
    if(mPlayer != null)
    {
      resume();
    }
  }

  // Displays the video player assuming it was properly initialized
  public static void play(String url, boolean controller, boolean autoPlay)
  {
    try
    {
      mPlayer.internalPlay(url, controller, autoPlay);
    }
    catch (NullPointerException aE)
    {
      aE.printStackTrace();
    }
  }

  // Prepares video to play.
  public static void prepare(String url, boolean autoPlay)
  {
    try
    {
      mPlayer.internalPrepare(url, autoPlay);
    }
    catch (NullPointerException aE)
    {
      aE.printStackTrace();
    }
  }

  // Resumes frame after it was suspended or stopped
  public static void resume()
  {
    try
    {
      mPlayer.internalResume();
    }
    catch (NullPointerException aE)
    {
      aE.printStackTrace();
    }
  }

  // Stops media playback and removes it from view. Leaves the player ready to accept
  // prepare, play, and resume commands.
  public static void stop()
  {
    try
    {
      mPlayer.internalStop();
    }
    catch (NullPointerException aE)
    {
      aE.printStackTrace();
    }
  }

  // Stops media playback and suspends the video view.
  public static void suspend()
  {
    try
    {
      mPlayer.internalSuspend();
    }
    catch(NullPointerException aE)
    {
      aE.printStackTrace();
    }
  }

  // Notifies native code that playback has finished
  private static native void onPlaybackFinished();

  /**
   * Removes the previous frame only if it is still a child of the content view, so repeated
   * resumes do not stack frames. The new player ends hidden and stopped.
   */
  void createVideoPlayer()
  {
    // if old video experience still exists, then remove it
    if (mMainFrame != null)
    {
      ViewGroup mainLayout = (ViewGroup) (mActivity.findViewById(android.R.id.content));

      for (int i = 0; i < mainLayout.getChildCount(); ++i)
      {
        View childView = mainLayout.getChildAt(i);

        if (childView == mMainFrame)
        {
          mainLayout.removeView(mMainFrame);
          mMainFrame = null;
          break;
        }
      }
    }

    // Add Video View
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    layoutParams.gravity = Gravity.CENTER;

    mMainFrame = new FrameLayout(mActivity);
    mMainFrame.setBackgroundColor(Color.BLACK);
    mVideoView = new VideoView(mMainFrame.getContext());
    // Draws the video surface above the window so the game view does not cover it.
    mVideoView.setZOrderOnTop(true);
    mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
    {
      @Override
      public void onCompletion(MediaPlayer aMediaPlayer)
      {
        internalStop();
      }
    });

    mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
    {
      @Override
      public boolean onError(MediaPlayer aMediaPlayer, int aWhat, int aExtra)
      {
        String whatName = "NO_INFO";
        String extraName = "NO_INFO";

        switch (aWhat)
        {
          case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            whatName = "MEDIA_ERROR_UNKNOWN";
            break;
          case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
            whatName = "MEDIA_ERROR_SERVER_DIED";
            break;
        }

        switch (aExtra)
        {
          case MediaPlayer.MEDIA_ERROR_IO:
            extraName = "MEDIA_ERROR_IO";
            break;

          case MediaPlayer.MEDIA_ERROR_MALFORMED:
            extraName = "MEDIA_ERROR_MALFORMED";
            break;

          case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
            extraName = "MEDIA_ERROR_TIMED_OUT";
            break;

          case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
            extraName = "MEDIA_ERROR_UNSUPPORTED";
            break;
        }

        NuoLog.reportError(String.format("Playback error: %s(%d) - %s(%d) - Play-attempt %d\n", whatName, aWhat, extraName, aExtra, mPlayAttempts), null);

        return internalReattemptPlay();
      }
    });

    mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
    {
      @Override
      public void onPrepared(MediaPlayer aMediaPlayer)
      {
        mProgressDialog.hide();

        // Hide navigation again:
        mMainFrame.setSystemUiVisibility(UI_FLAGS);
        mVideoView.setSystemUiVisibility(UI_FLAGS);
      }
    });

    mVideoView.setOnKeyListener(new View.OnKeyListener()
    {
      @Override
      public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
      {
        // Only the key-down of back stops playback, so the matching key-up does not trigger a
        // second stop.
        if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
        {
          internalStop();

          return true;
        }

        return false;
      }
    });

    mController = new MediaController(mMainFrame.getContext());

    mVideoView.setMediaController(mController);
    mController.setVisibility(View.INVISIBLE);
    mController.setSystemUiVisibility(UI_FLAGS);

    // Back on the dialog is forwarded to the VideoView, whose key listener stops playback.
    // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind it.
    mProgressDialog = new ProgressDialog(mVideoView.getContext())
    {
      @Override
      public void onBackPressed()
      {
        KeyEvent newEv = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        mVideoView.dispatchKeyEvent(newEv);
      }

      @Override
      protected void onCreate(Bundle savedInstanceState)
      {
        super.onCreate(savedInstanceState);

        setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setMessage("Buffering Video");
        setIndeterminate(true);
        setProgressNumberFormat("");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
      }

      @Override
      public void onWindowFocusChanged(boolean hasFocus)
      {
        super.onWindowFocusChanged(hasFocus);
      }

      @Override
      public void show()
      {
        super.show();
      }
    };

    // The frame is attached to the activity before the VideoView is added into it; both fill their
    // parent and are centered.
    mActivity.addContentView(mMainFrame, layoutParams);
    mMainFrame.addView(mVideoView, layoutParams);

    // Hide navigation again:
    mMainFrame.setSystemUiVisibility(UI_FLAGS);
    mVideoView.setSystemUiVisibility(UI_FLAGS);

    internalStop();
  }
}
