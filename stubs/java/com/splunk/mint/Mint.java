/*
 * Stand-in for Splunk MINT (crash and transaction reporting; the product has ended and its SDK is not served).
 * It keeps the calls the app makes and logs them through android.util.Log; nothing is sent anywhere.
 */
package com.splunk.mint;

import android.app.Application;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Mint {
    private static final String TAG = "Mint";
    private static final AtomicLong lastTransactionId = new AtomicLong();
    private static final Map<String, String> openTransactions = new ConcurrentHashMap<>();

    private Mint() {
    }

    public static void initAndStartSession(Application application, String apiKey) {
        Log.i(TAG, "session started for " + application.getPackageName());
    }

    public static String transactionStart(String name) {
        String id = String.valueOf(lastTransactionId.incrementAndGet());
        openTransactions.put(id, name);
        Log.d(TAG, "transaction " + id + " started: " + name);
        return id;
    }

    public static void transactionStop(String id) {
        String name = id == null ? null : openTransactions.remove(id);
        if (name != null) {
            Log.d(TAG, "transaction " + id + " stopped: " + name);
        }
    }

    public static void transactionCancel(String id, String reason, HashMap<String, Object> extraData) {
        String name = id == null ? null : openTransactions.remove(id);
        if (name != null) {
            Log.w(TAG, "transaction " + id + " cancelled: " + name + ", " + reason + " " + extraData);
        }
    }

    public static void logEvent(String name, MintLogLevel level, HashMap<String, Object> data) {
        Log.println(level.priority, TAG, name + " " + data);
    }
}
