/*
 * Stand-in for Splunk MINT's log levels (see Mint): each maps to an android.util.Log priority.
 */
package com.splunk.mint;

import android.util.Log;

public enum MintLogLevel {
    Info(Log.INFO);

    final int priority;

    MintLogLevel(int priority) {
        this.priority = priority;
    }
}
