package com.ralrovan.nuogameentry;

import android.util.Log;

import java.util.ArrayDeque;

/**
 * Crash reporter: keeps the latest breadcrumbs and writes every reported error, followed by them,
 * to the error log. Callable from any thread.
 */
public class NuoCrashReporting
{
    /**
     * Only the newest breadcrumbs are kept; the oldest is dropped when a new one arrives.
     */
    private static final int MAX_BREADCRUMBS = 50;

    private static final ArrayDeque<String> sBreadcrumbs = new ArrayDeque<String>();

    public static synchronized void addBreadcrumb(String breadcrumb)
    {
        if (sBreadcrumbs.size() == MAX_BREADCRUMBS)
        {
            sBreadcrumbs.removeFirst();
        }
        sBreadcrumbs.addLast(breadcrumb);
    }

    /**
     * Writes the exception with its cause chain and stack.
     */
    public static void logException(Exception exception)
    {
        report(Log.getStackTraceString(exception));
    }

    // Errors reported by native code come as text only.
    public static void logException(String message)
    {
        report(message);
    }

    private static synchronized void report(String error)
    {
        StringBuilder text = new StringBuilder("Reported error: ").append(error).append("\nBreadcrumbs:");
        for (String breadcrumb : sBreadcrumbs)
        {
            text.append("\n  ").append(breadcrumb);
        }
        NuoLog.log(text.toString(), NuoLog.LogLevel.ERROR);
    }
}
