/*
 * Reads game settings from the activity's default SharedPreferences and shows or hides a
 * NuoPreferenceFragment through static methods that forward to a single instance. onCreate must
 * run first, since it builds that instance around the activity whose preferences and fragment
 * manager are used. Each static entry point catches the NullPointerException from a missing
 * instance or missing fragment manager, so getters then return their default and show still
 * returns true. show and hide work as a pair through the back stack entry named "preferences".
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class NuoUserDefaults
{
    /**
     * Replaced on every onCreate call, so the most recently passed activity is the one used.
     */
    private static NuoUserDefaults mSingleton = null;
    private Activity mActivity = null;
    private FragmentManager mFragmentManager = null;
    private NuoPreferenceFragment mPreferenceFragment = null;

    private static final boolean LOG_ENABLED = false;

    private NuoUserDefaults(Activity activity)
    {
        mActivity = activity;
    }

    /**
     * Returns defaultValue when onCreate has not run yet, because the null singleton throws inside
     * the try. The other getters follow the same pattern.
     */
    public static boolean getBoolean(String key, boolean defaultValue)
    {
        boolean value;

        try
        {
            value = mSingleton.internalGetBoolean(key, defaultValue);
        }
        catch (NullPointerException ex)
        {
            ex.printStackTrace();
            value = defaultValue;
        }

        return value;
    }

    public static float getFloat(String key, float defaultValue)
    {
        float fValue;

        try
        {
            fValue = mSingleton.internalGetFloat(key, defaultValue);
        }
        catch (NullPointerException ex)
        {
            ex.printStackTrace();
            fValue = defaultValue;
        }

        return fValue;
    }

    public static int getInt(String key, int defaultValue)
    {
        int value;

        try
        {
            value = mSingleton.internalGetInt(key, defaultValue);
        }
        catch (NullPointerException ex)
        {
            ex.printStackTrace();
            value = defaultValue;
        }

        return value;
    }

    public static String getString(String key, String defaultValue)
    {
        String value;

        try
        {
            value = mSingleton.internalGetString(key, defaultValue);
        }
        catch (NullPointerException ex)
        {
            ex.printStackTrace();
            value = defaultValue;
        }

        return value;
    }

    public static void hide()
    {
        try
        {
            mSingleton.internalHide();
        }
        catch (NullPointerException ex)
        {
            ex.printStackTrace();
        }
    }

    private boolean internalGetBoolean(String key, boolean defaultValue)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Reads a value that may have been stored either as a float or as an int percentage, so
     * callers get a float either way.
     */
    private float internalGetFloat(String key, float defaultValue)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // A value stored as a float is read as one.
        if (preferences.getAll().get(key) instanceof Float)
            return preferences.getFloat(key, defaultValue);

        // -1 doubles as the "no int stored" marker: a missing key gives -1 and falls through to
        // getFloat, which then returns defaultValue.
        int    value = preferences.getInt(key, -1);

        // Values stored as int are percentages
        if(value != -1)
            return value/100.0f;

        return preferences.getFloat(key, defaultValue);
    }

    private int internalGetInt(String key, int defaultValue)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        return preferences.getInt(key, defaultValue);
    }

    private String internalGetString(String key, String defaultValue)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        return preferences.getString(key, defaultValue);
    }

    private void internalHide()
    {
        // Pops the "preferences" entry added in internalShow, and everything above it.
        // mFragmentManager is only set by internalShow, so hiding before any show hits the
        // NullPointerException caught in hide().
        mFragmentManager.popBackStack("preferences", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Stays false until show has created the fragment; after that it follows the fragment's own
     * visibility.
     */
    private boolean internalIsPreferenceShown()
    {
        if(mPreferenceFragment == null)
        {
            return false;
        }
        else if(mPreferenceFragment.isVisible() == true)
        {
            return true;
        }
        return false;
    }

    /**
     * The fragment transaction runs on the UI thread through runOnUiThread, so the fields set
     * inside it are only filled in once that runnable has run. Calling isPreferenceShown or hide
     * right after show may still see the old values.
     */
    private void internalShow()
    {
        Log.v("NUO", "Showing settings");

        Thread preferenceThread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    mActivity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            mPreferenceFragment = new NuoPreferenceFragment();
                            mFragmentManager = mActivity.getFragmentManager();

                            FragmentTransaction transaction = mFragmentManager.beginTransaction();
                            // Replaces the whole activity content area with the settings fragment.
                            transaction.replace(android.R.id.content, mPreferenceFragment);
                            // The back stack name must match the one internalHide pops.
                            transaction.addToBackStack("preferences");
                            transaction.commit();
                        }
                    });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return;
                }
            }
        };

        preferenceThread.start();
    }

    public static boolean isPreferenceShown()
    {
        try
        {
            return mSingleton.internalIsPreferenceShown();
        }
        catch (NullPointerException ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Must be called before any other method.
     */
    public static void onCreate(Activity activity)
    {
        mSingleton = new NuoUserDefaults(activity);
    }

    public static boolean show()
    {
        try
        {
            mSingleton.internalShow();
        }
        catch (NullPointerException ex)
        {
            ex.printStackTrace();
        }
        return true;
    }

}
