/*
 * Application subclass that, at process start, records itself as a static singleton, loads the
 * native libraries named in the build configuration and then sets up Leanplum customization. The
 * singleton must be set before LoadLibraries runs, because Configuration() throws until it exists.
 * It also keeps a static set of low-memory listeners, notified only at
 * TRIM_MEMORY_RUNNING_CRITICAL; all other trim levels are ignored.
 */
package com.ralrovan.nuogameentry;

import android.app.Application;

import java.util.HashSet;
import java.util.Set;

public class NuoApplication extends Application {

    @Override public void onCreate() {
        super.onCreate();

        mSingleton = this;

        // Load libraries
        sLoadedLibraries = LoadLibraries();

        // Set up Leanplum customization
        NuoLeanplumApi.setupCustomization();
    }

    public static NuoBuildConfiguration Configuration() {
        if (mSingleton == null) {
            throw new AssertionError("Cannot get configuration before application OnCreate.");
        }
        return NuoBuildConfiguration.getInstance(mSingleton);
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        switch (level) {

            case Application.TRIM_MEMORY_RUNNING_CRITICAL:
                // The device is running critically low on memory while the app is running.
                for (MemoryNotificationDelegate delegate : mListeners) {
                    delegate.onLowMemory();
                }
                break;

            case Application.TRIM_MEMORY_BACKGROUND:
            case Application.TRIM_MEMORY_MODERATE:
            case Application.TRIM_MEMORY_COMPLETE:
            case Application.TRIM_MEMORY_RUNNING_LOW:
            case Application.TRIM_MEMORY_RUNNING_MODERATE:
            case Application.TRIM_MEMORY_UI_HIDDEN:
            default:
                // ignore
                break;
        }
    }

    public interface MemoryNotificationDelegate {
        void onLowMemory();
    }

    /**
     * The backing HashSet also rejects duplicates, so registering the same delegate twice still
     * yields one notification.
     */
    public static void AddMemoryListener(MemoryNotificationDelegate delegate) {
        if (!mListeners.contains(delegate)) {
            mListeners.add(delegate);
        }
    }

    public static void RemoveMemoryListener(MemoryNotificationDelegate delegate) {
        if(mListeners.contains(delegate)) {
            mListeners.remove(delegate);
        }
    }

    private static boolean LoadLibraries() {
        // A null list throws AssertionError, which aborts onCreate.
        if (Configuration().SHARED_LIBRARY_RESOURCES == null) {
            throw new AssertionError("The 'shared_libraries' resources are missing");
        }
        // Stops at the first library that fails to load and returns false; libraries before it
        // stay loaded and later ones are never tried. An empty list returns true.
        for (String libraryName : Configuration().SHARED_LIBRARY_RESOURCES) {
            try {
                System.loadLibrary(libraryName);
            }
            catch (UnsatisfiedLinkError e) {
                return false;
            }
        }
        return true;
    }

    // Whether the system libraries were successfully loaded.
    public static boolean LoadedLibraries() {
        return sLoadedLibraries;
    }

    private static boolean sLoadedLibraries;

    private static NuoApplication mSingleton;
    private static Set<MemoryNotificationDelegate> mListeners = new HashSet<>();
}
