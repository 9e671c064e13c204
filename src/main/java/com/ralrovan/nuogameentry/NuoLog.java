/*
 * Routes app messages to Android's Log under the single tag "NUO", mapping each LogLevel to the
 * matching Log call. The printf-style helpers format with String.format before logging, and the
 * report methods pass errors on to NuoCrashReporting.
 */
package com.ralrovan.nuogameentry;

import android.util.Log;

/**
 * Logger class
 */
public class NuoLog {

  public enum LogLevel {
    // Standard application log levels
    DEBUG,
    INFO,
    WARNING,
    ERROR,
  }

  static public final String TAG = "NUO";

  static public void log(String msg, LogLevel log_level) {
    switch (log_level) {
      case DEBUG:
        Log.d(TAG, msg);
        break;

      case INFO:
        Log.i(TAG, msg);
        break;

      case WARNING:
        Log.w(TAG, msg);
        break;

      case ERROR:
        Log.e(TAG, msg);
        break;
    }
  }

  static public void log(String msg) {
  }

  static public void logFunctionName(String extraInfo) {
    // Frame index 3 of the current thread's stack is reported as class, method and line. With
    // fewer than four frames that index does not exist, so a fixed message is logged instead.
    StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace ();
    if(stacktrace.length < 4) {
      log( "logFunctionName("+ extraInfo+"): Incorrect stacktrace size!", LogLevel.DEBUG);
    } else {
      StackTraceElement e = stacktrace [3];
      log("logFunctionName("+extraInfo+"): "+e.getClassName()+"::"+e.getMethodName()+":"+Integer.toString(e.getLineNumber()), LogLevel.DEBUG);
    }
  }

  static public void log_debug(String msg, Object... args) {
    // Arguments follow String.format rules, so a pattern such as "%d" given a String throws
    // IllegalFormatConversionException.
    log(String.format(msg, args), LogLevel.DEBUG);
  }

  static public void log_info(String msg, Object... args) {
    log(String.format(msg, args), LogLevel.INFO);
  }

  static public void log_warning(String msg, Object... args) {
    log(String.format(msg, args), LogLevel.WARNING);
  }

  static public void log_error(String msg, Object... args) {
    log(String.format(msg, args), LogLevel.ERROR);
  }

  static public void trace_debug(String msg, Object... args) {
  }

  static public void trace_info(String msg, Object... args) {
  }

  static public void trace_warning(String msg, Object... args) {
  }

  static public void trace_error(String msg, Object... args) {
  }

  // Report error to crash reporter
  static public void reportError(String msg, Exception cause){
    // Wrapping keeps msg as the message and the original exception as the cause.
    NuoCrashReporting.logException(new Exception(msg, cause));
  }

  // Report error from native code to crash reporter
  static public void reportErrorNative(String msg){
    NuoCrashReporting.logException(msg);
  }
}
