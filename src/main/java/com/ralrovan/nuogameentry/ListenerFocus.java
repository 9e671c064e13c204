package com.ralrovan.nuogameentry;

import android.view.View;

/**
 * When the view gains focus, sets the system UI flags it is missing, so the bars stay hidden.
 */
public class ListenerFocus implements View.OnFocusChangeListener {

    private int mFlags = 0;

    /**
     * A flags value of 0 means ListenerSystemUI.FLAGS_DEFAULT.
     */
    public ListenerFocus(final String TAG, final int flags) {
        mFlags = flags;
    }

    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
        if (!hasFocus) {
            return;
        }

        int missingFlags = ListenerSystemUI.getMissingSystemUiFlags(view, mFlags);
        if (missingFlags != 0) {
            view.setSystemUiVisibility(view.getSystemUiVisibility() | missingFlags);
        }
    }

}
