package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton overlay that puts one EditText and a side panel over the activity's content. The
 * static entry points forward to mSingleton, and all view changes are posted to the UI thread.
 * Text events go to native code as 0 (initial text on open), 1 (each change while open), 2 (editor
 * action while open) and 3 (back key while open).
 */
public class TextField
{
  private ImageButton mSidePanel = null;
  private EditText mTextEditField = null;
  private Activity mActivity = null;

  private InputMethodManager mKeyboard = null;
  private CharacterFilter mInputFilter = null;

  // Keyboard states: false means closed, true means open
  private boolean mIsOpen = false;
  /**
   * Last keyboard height ratio sent to native code. A new ratio is reported only when it differs
   * from this one, so repeated layouts with the same keyboard send nothing.
   */
  private float mKeyboardHeightRatio = 0;

  private class ControlDimensions
  {
    public int width;
    public int left;
    public int right;
  }

  /**
   * Filters whole insertions. A chunk is dropped only if none of its characters is allowed;
   * otherwise it is kept unchanged. In mode 0, pasting "a$" keeps "a$", while typing "$" alone is
   * dropped.
   */
  private class CharacterFilter implements InputFilter
  {
    /**
     * Empty means every character is accepted, until setMode is called with 0, 1 or 2.
     */
    private String allowedChars = "";
    private int mode = 0;

    /**
     * Installs itself as the field's only filter. internalOpen later replaces the whole filter
     * array.
     */
    CharacterFilter(EditText field)
    {
      field.setFilters(new InputFilter[] { CharacterFilter.this });
    }

    private boolean isAllowedChar(char c, int position)
    {
      if(allowedChars.isEmpty())
        return true;

      // In mode 2 a digit may not be the first character of the field.
      if(mode == 2 && (position == 0 && (c >= '0' && c <= '9')))
        return false;

      for(int x = 0; x < allowedChars.length(); ++x)
      {
        if(allowedChars.charAt(x) == c)
          return true;
      }

      return false;
    }

    /**
     * Mode 0 is general text, 1 is address-like characters and 2 is letters and digits. Any other
     * value stores the mode but keeps the previous character set.
     */
    public void setMode(int aMode)
    {
      switch(aMode)
      {
        case 0:
          allowedChars = "abcdefghijklmnopqrstuvwxyz" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "0123456789" + " " + "?!.,'#";
          break;
        case 1:
          allowedChars = "abcdefghijklmnopqrstuvwxyz" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "0123456789" + "_.@" + "-+";
          break;
        case 2:
          allowedChars = "abcdefghijklmnopqrstuvwxyz" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "0123456789";
          break;
      }
      mode = aMode;
    }

    /**
     * Returning "" drops the insertion; returning null keeps the source as typed.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
      int x;
      for(x = start; x < end; ++x)
      {
        if(isAllowedChar(source.charAt(x), dstart + x - start))
          break;
      }

      return (x == end) ? "" : null;
    }
  }

  /**
   * Both views are added with wrap-content size and then hidden by internalClose. mIsOpen is still
   * false at that point, so no event reaches native code.
   */
  private TextField(Activity activity)
  {
    mActivity = activity;
    mTextEditField = new EditText(mActivity.getApplicationContext())
    {
      @Override
      public boolean onKeyPreIme(int keyCode, KeyEvent event)
      {
        // While open, back is consumed and its key down reported as event 3 rather than closing
        // the keyboard. Otherwise the event goes on to the input method.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && mIsOpen == true)
        {
          if(event.getAction() == KeyEvent.ACTION_DOWN)
            keyboardTextEvent(3, mTextEditField.getText().toString());
          return true;
        }
        else
          return super.onKeyPreIme(keyCode, event);
      }
    };

    mSidePanel = new ImageButton(mActivity.getApplicationContext());

    mKeyboard = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams
            (
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

    mActivity.addContentView(mTextEditField, params);
    mActivity.addContentView(mSidePanel, params);

    internalClose();

    mTextEditField.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void afterTextChanged(Editable editable)
      { }

      @Override
      public void beforeTextChanged(CharSequence sequence, int start, int count, int after)
      { }

      @Override
      public void onTextChanged(CharSequence sequence, int start, int before, int count)
      {
        if(mIsOpen == true)
          keyboardTextEvent(1, mTextEditField.getText().toString());
      }
    });

    TextView.OnEditorActionListener onEditorListener = new TextView.OnEditorActionListener()
    {
      @Override
      public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
      {
        if(mIsOpen == true)
          keyboardTextEvent(2, mTextEditField.getText().toString());

        // Returning false lets the default editor action, such as closing the keyboard, still run.
        return false;
      }
    };

    mTextEditField.setOnEditorActionListener(onEditorListener);

    mInputFilter = new CharacterFilter(mTextEditField);

    /*
     * This block lets us determine when the dimensions of the window's
     * visible area change, e.g. when the keyboard opens or closes.
     */

    //We need to get a reference to the decor-view in order to make use of its API for the code below.
    final View decorView = mActivity.getWindow().getDecorView();
    ViewTreeObserver observer = decorView.getViewTreeObserver();

    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      @Override
      public void onGlobalLayout()
      {
        /*
         * This method gets called every time the layout of the decor view
         * changes. An example of when this may occur is that a keyboard
         * is opened, which in turn changes the visible drawing area.
         */

        if(mIsOpen == false)
          return;

        /*
         *  As described by the API, decor views occupy the whole screen surface.
         *  The content view occupies a rectangular region inside the decor
         *  view - of which is not always the whole one. The content view
         *  may be smaller because the window may have content decorations
         *  such as a title bar.
         *
         *  What we have below is a way to calculate the keyboard's height by
         *  getting the size of the visible region of our window, specifically the decor-view.
         *
         *  NOTE:
         *  We don't really know how large the window is, that is why we simply take the entire view
         *  retrieved by 'getRootView' to get the full height. This is an easy way to work around
         *  that problem.
         */
        Rect rect = new Rect();
        // Keyboard height is the root height minus the visible frame height. With a root of 2000
        // px and a visible frame 1200 px tall, the keyboard is 800 px and the ratio is 0.4.
        decorView.getWindowVisibleDisplayFrame(rect);

        float rootHeight = decorView.getRootView().getHeight();
        float keyboardHeight = rootHeight - (rect.bottom - rect.top);

        // Keyboard height as a fraction of the root view height.
        float screenHeightRatio = keyboardHeight / rootHeight;

        //Control Dimension information are stored below for later-access.
        ControlDimensions dim = new ControlDimensions();
        calculateControlDimensions(rect, dim, decorView);

        mTextEditField.setX(dim.left);
        mTextEditField.setMinimumWidth(dim.width);

        updateSidePanelDimensions((int)rootHeight, dim.left, dim.right, dim.width, decorView.getRootView().getWidth());

        if(screenHeightRatio != mKeyboardHeightRatio)
        {
          mKeyboardHeightRatio = screenHeightRatio;
          keyboardHeight(screenHeightRatio);
        }
      }
    });
  }

  /**
   * Fills dim with the horizontal area free of system insets; the side panel covers what is left.
   * On API 23+: root width 2400 with a left inset of 80 and a right inset of 0 gives left 80,
   * width 2320 and right 2400.
   */
  private void calculateControlDimensions(Rect rect, ControlDimensions dim, View decorView)
  {
    dim.left = 0;
    dim.right = 0;
    dim.width = 0;

    // calculate left, right and width
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      WindowInsets insets = decorView.getRootWindowInsets();

      int left = insets.getSystemWindowInsetLeft();
      int right = insets.getSystemWindowInsetRight();

      dim.left = left;
      dim.width = decorView.getRootView().getWidth() - right - left;
      dim.right = dim.left + dim.width;
    }
    else
    {
      int right = decorView.getRight();
      int left = decorView.getLeft();

      dim.right = right;
      dim.left = left;

      // check if this view spans the entire width
      if (rect.right != right)
      {
        rect.right = rect.right - rect.left;
        rect.left = 0;
      }

      // width and right edge of the visible frame
      dim.width = rect.right - rect.left;
      dim.right = dim.width + rect.left;
    }
  }

  public static void onCreate(Activity activity)
  {
    mSingleton = new TextField(activity);
  }

  /**
   * Posted to the UI thread. setText("") runs while mIsOpen is still true, so closing an open
   * field sends an empty event 1 before the flag is cleared.
   */
  private void internalClose()
  {
    mActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if(mTextEditField != null)
        {
          mTextEditField.setVisibility(View.INVISIBLE);
          mTextEditField.setEnabled(false);
          mTextEditField.setText("");
          mSidePanel.setVisibility(View.INVISIBLE);
          mIsOpen = false;
        }
      }
    });
  }

  /**
   * The static wrappers only log if onCreate has not run yet.
   */
  public static void close()
  {
    try
    {
      mSingleton.internalClose();
    }
    catch(NullPointerException ex)
    {
      NuoLog.reportError("Uninitialized singleton member.", ex);
    }
  }

  private void internalOnPause()
  {
    internalClose();
  }

  public static void onPause()
  {
    try
    {
      mSingleton.internalOnPause();
    }
    catch(NullPointerException ex)
    {
      NuoLog.reportError("Uninitialized singleton member.", ex);
    }
  }

  /**
   * If the field is still visible, the keyboard is shown again after 500 ms. The timer cancels
   * itself on its first run, so the 10 s period never repeats. Timer(true) is a daemon timer.
   */
  private void internalOnResume()
  {
    if(mTextEditField.getVisibility() == View.VISIBLE)
    {
      //This creates and executes a simple timer:
      final Timer timer = new Timer(true);
      timer.schedule(new TimerTask()
      {
        @Override
        public void run()
        {
          mActivity.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              mKeyboard.showSoftInput(mTextEditField, 0);
              timer.cancel();//Cancel the timer, so we don't do any unnecessary job anymore.
              timer.purge();
            }
          });
        }
      }, 500, 10000);
    }
  }

  public static void onResume()
  {
    try
    {
      mSingleton.internalOnResume();
    }
    catch(NullPointerException ex)
    {
      NuoLog.reportError("Uninitialized singleton member.", ex);
    }
  }

  /**
   * Type 0 is plain text, with password masking when password is set. Type 1 is an email address.
   * Type 2 is letters and digits, shown as a visible password unless password is set. Any other
   * type sets no input class and leaves the filter mode from the previous open.
   */
  private void internalOpen(String text, int xPos, int yPos, int width, int height, int type, boolean password, int maxLength)
  {
    mActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        int inputType = 0;

        switch (type)
        {
          case 0:
            inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | (!password ? 0 : InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mInputFilter.setMode(0);
            break;
          case 1:
            inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            mInputFilter.setMode(1);
            break;
          case 2:
            inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | (!password ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mInputFilter.setMode(2);
            break;
          default:
            inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            break;
        }

        mTextEditField.setInputType(inputType);

        int currType = mTextEditField.getImeOptions();
        // No-fullscreen keeps the IME from replacing the game view with its own extract editor in
        // landscape.
        mTextEditField.setImeOptions((currType | EditorInfo.IME_FLAG_NO_FULLSCREEN));
        mTextEditField.setSingleLine();

        // A maxLength of zero or less means no length limit.
        if(maxLength > 0)
          mTextEditField.setFilters(new InputFilter[]{mInputFilter, new InputFilter.LengthFilter(maxLength)});
        else
          mTextEditField.setFilters(new InputFilter[]{mInputFilter});
        // The initial text passes through this open's filters.
        mTextEditField.setText(text);

        mTextEditField.setEnabled(true);
        mTextEditField.setVisibility(View.VISIBLE);
        mTextEditField.setX(xPos);
        mTextEditField.setY(yPos);
        mTextEditField.setMinimumWidth(width);
        mTextEditField.setMaxWidth(width);
        mTextEditField.setMinimumHeight(height);
        mTextEditField.setTextColor(Color.BLACK);

        updateBackgroundColor();

        // Private field set by reflection. Any failure is swallowed and leaves the default cursor.
        try
        {
          Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
          f.setAccessible(true);
          f.set(mTextEditField, 0);
        }
        catch (Exception e)
        { }

        mTextEditField.requestFocus();
        // Places the caret after the initial text.
        mTextEditField.setSelection(mTextEditField.length());

        mKeyboard.showSoftInput(mTextEditField, InputMethodManager.SHOW_IMPLICIT);

        //Send the initial value to the application thread:
        keyboardTextEvent(0, text);

        internalOpenSidePanel();

        // Set last. The setText above therefore sends no event 1 when opening from closed, and the
        // layout listener starts measuring only from here on.
        mIsOpen = true;
      }
    });
  }

  /**
   * Matches the side panel to the theme's window background. A color value is painted directly;
   * any other resource is treated as a drawable, and no background sets nothing.
   */
  private void internalOpenSidePanel()
  {
    // Match the side panel to the theme's window background, which is either a color or a drawable.
    TypedValue backgroundValue = new TypedValue();
    NuoHelpers.getApplicationContext().getTheme().resolveAttribute(android.R.attr.windowBackground, backgroundValue, true);

    if (backgroundValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && backgroundValue.type <= TypedValue.TYPE_LAST_COLOR_INT)
    {
      int color = backgroundValue.data;
      mSidePanel.setBackgroundColor(color);
    }
    else if (backgroundValue.resourceId != 0)
    {
      Drawable backgroundDrawable = mActivity.getResources().getDrawable(backgroundValue.resourceId);
      mSidePanel.setImageDrawable(backgroundDrawable);
    }

    mSidePanel.setVisibility(View.VISIBLE);
  }

  public static void open(String text, int xPos, int yPos, int width, int height, int type, boolean password, int maxLength)
  {
    try
    {
      mSingleton.internalOpen(text, xPos, yPos, width, height, type, password, maxLength);
    }
    catch(NullPointerException ex)
    {
      NuoLog.reportError("Uninitialized singleton member.", ex);
    }
  }

  /**
   * yPos is taken as the field's bottom edge. getBottom comes from the last layout pass: with a
   * bottom of 120 and yPos 900, the field's y becomes 780.
   */
  private void internalSetPosition(int xPos, int yPos, int width, int height)
  {
    mActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        mTextEditField.setPadding(10, 15, 10, 15);
        mTextEditField.setMinimumWidth(width);
        mTextEditField.setMinimumHeight(height);

        float heightOffset = mTextEditField.getBottom();
        mTextEditField.setX(xPos);
        mTextEditField.setY(yPos - heightOffset);
      }
    });
  }

  public static void setPosition(int xPos, int yPos, int width, int height)
  {
    try
    {
      mSingleton.internalSetPosition(xPos, yPos, width, height);
    }
    catch(NullPointerException ex)
    {
      NuoLog.reportError("Uninitialized singleton member.", ex);
    }
  }

  private void internalSetText(String text)
  {
    mActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        mTextEditField.setText(text);
      }
    });
  }

  public static void setText(String text)
  {
    try
    {
      mSingleton.internalSetText(text);
    }
    catch(NullPointerException ex)
    {
      NuoLog.reportError("Uninitialized singleton member.", ex);
    }
  }

  private void updateBackgroundColor()
  {
    // White is the default. Only the "Mi 10" model in night mode switches to grey.
    mTextEditField.setBackgroundColor(Color.WHITE);

    //Get hardware information, in this case the model in string-format:
    String modelName = NuoHelpers.getHardwareName();

    // Use a grey background on the "Mi 10" model when night mode is active.
    if((modelName.equals("Mi 10")) && ((mActivity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES))
    {
      mTextEditField.setBackgroundColor(0xFF8F8F8F);
    }
  }

  /**
   * With no left inset, the panel fills the strip right of the content; otherwise it fills the
   * left strip. With an unconstrained width of 2400 and right 2320, x is 2320 and the panel is 80
   * px wide.
   */
  private void updateSidePanelDimensions(int height, int leftPos, int right, int width, int unconstrainedWidth)
  {
    if(leftPos == 0)
    {
      mSidePanel.setX(width);
      mSidePanel.setMinimumWidth(unconstrainedWidth - right);
      mSidePanel.setMaxWidth(unconstrainedWidth - right);
    }
    else
    {
      mSidePanel.setX(0);
      mSidePanel.setMinimumWidth(leftPos);
      mSidePanel.setMaxWidth(leftPos);
    }

    mSidePanel.setY(0);
    mSidePanel.setMinimumHeight(height);
    mSidePanel.setMaxHeight(height);
  }

  public static native void keyboardTextEvent(int eventType, String text);
  public static native void keyboardHeight(float height);

  /**
   * Null until onCreate. Every static entry point relies on the NullPointerException catch for
   * that case.
   */
  private static TextField mSingleton;
  private static final boolean LOG_ENABLED = false;
}
