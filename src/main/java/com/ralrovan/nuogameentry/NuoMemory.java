/*
 * Logs a snapshot of the process's memory use in megabytes, tagged with a location the caller
 * gives. onCreate stores the ActivityManager once; until it has run, printInfo does nothing.
 */
package com.ralrovan.nuogameentry;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

public class NuoMemory {

  static ActivityManager  mActivityManager;

  static void onCreate(Context context) {
    // Later calls keep the first ActivityManager.
    if (mActivityManager != null)
      return;

    mActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
  }

  static public void printInfo(String location) {
    if (mActivityManager == null)
      return;

    // Converts bytes to whole megabytes, truncating: 157286400 bytes gives 150.
    long javaMemoryUsed = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024 * 1024);
    long nativeMemoryUsed =  Debug.getNativeHeapAllocatedSize() / (1024 * 1024);
    // Debug.getPss reports kilobytes, so one division by 1024 gives megabytes.
    long pssTotal =  Debug.getPss() / 1024;
    long largeMemoryClass = mActivityManager.getLargeMemoryClass();
    long smallMemoryClass = mActivityManager.getMemoryClass();
    // The maximum memory the application is allowed to use for the entire
    // lifetime of its process.
    long maxJavaMemory = Runtime.getRuntime().maxMemory() / (1024 * 1024);

    String memoryInfoString =
            "Memory['" + location + "'] - Allowance         : " + Long.toString(smallMemoryClass) + "/" + Long.toString(largeMemoryClass) + "/" + Long.toString(maxJavaMemory) + "\n" +
            "Memory['" + location + "'] - Used Java         : " + Long.toString(javaMemoryUsed) + "\n" +
            "Memory['" + location + "'] - Used Native       : " + Long.toString(nativeMemoryUsed) + "\n" +
            "Memory['" + location + "'] - Used Java + Native: " + Long.toString(javaMemoryUsed+nativeMemoryUsed) + "\n" +
            "Memory['" + location + "'] - SMAPS Pss         : " + Long.toString(pssTotal) + "\n";


    NuoLog.log(memoryInfoString);
  }

}
