// Stand-in for the Adjust SDK log level (only the level the code sets).
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE
}
