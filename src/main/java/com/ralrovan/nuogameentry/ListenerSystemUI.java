package com.ralrovan.nuogameentry;

import android.os.Build;
import android.view.View;

public class ListenerSystemUI implements View.OnSystemUiVisibilityChangeListener {

    private static final boolean LOG_ENABLED = false;

    /**
     * On KitKat and later the layout flags, hidden navigation and immersive sticky are combined;
     * older releases get only stable layout, fullscreen and low profile. SYSTEM_UI_FLAG_VISIBLE is
     * 0, so it adds no bit.
     */
    public static final int FLAGS_DEFAULT = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? (
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |       // Layout extends under the navigation bar.
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |             // Layout extends under the status bar.
        View.SYSTEM_UI_FLAG_FULLSCREEN |                    // Hides the status bar.
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |               // Hides the nav bar (the buttons on the bottom of an android phone).
        View.SYSTEM_UI_FLAG_LOW_PROFILE |
        View.SYSTEM_UI_FLAG_VISIBLE |
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY                // Swiping shows the system bars only temporarily.
    ) : (
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
        View.SYSTEM_UI_FLAG_FULLSCREEN |
        View.SYSTEM_UI_FLAG_LOW_PROFILE
    ));

    private String mTag = "";
    private View mView = null;
    private int mOverrideFlags = 0;
    

    /**
     * A flags value of 0 means FLAGS_DEFAULT. Equivalent to flags & ~current: with current 0b0101
     * and flags 0b0110, the result is 0b0010.
     */
    public static final int getMissingSystemUiFlags(View view, int flags) {
        if (flags == 0) {
            flags = FLAGS_DEFAULT;
        }
        // get flags we are trying to set that aren't already set
        return ~(view.getSystemUiVisibility() & flags) & flags;
    }



    public ListenerSystemUI(final String TAG, final View view, final int overrideDefaultFlags) {
        mTag = TAG;
        mView = view;
        mOverrideFlags = overrideDefaultFlags;
    }

    /**
     * Whenever the bars change while the view is focused, the defaults are applied again, so bars
     * revealed by a swipe are hidden again.
     */
    @Override
    public void onSystemUiVisibilityChange(final int visibility) {
        // While the view has focus, re-apply the default fullscreen flags.
        if (mView != null && mView.hasFocus()) {
            mView.setSystemUiVisibility(FLAGS_DEFAULT);
        }

    }

}
