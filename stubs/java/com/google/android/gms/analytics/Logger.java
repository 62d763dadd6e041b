package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics' Logger (an analytics SDK not served here): the SDK's log level.
 */
public interface Logger {

    void setLogLevel(int level);

    class LogLevel {
        public static final int VERBOSE = 0;
    }
}
