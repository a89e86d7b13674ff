/*
 * Keeps session state in static fields shared across the app. loadModelState and saveModelState
 * move the order state, MainActivity.idTarget and the estimated price to and from the "Model"
 * preferences file, and both methods leave alternateHosts out.
 */
package com.solteno.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.solteno.MainActivity;
import com.solteno.util.AlternateHost;

import java.util.ArrayList;

public class Model {
    private static final String PREFERENCES_NAME = "Model";

    public enum SessionState {
        WithoutOrder,
        WithOrder
    }

    public static SessionState currentState = SessionState.WithoutOrder;
    public static ArrayList<AlternateHost> alternateHosts;
    public static String estimatedPrice = "";

    public static void loadModelState(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored text is not an enum name. A
        // missing key falls back to WithoutOrder, IdTarget to 0 and the price to an empty string.
        currentState = SessionState.valueOf(preferences.getString("CurrentState", SessionState.WithoutOrder.name()));
        MainActivity.idTarget = preferences.getInt("IdTarget", 0);
        estimatedPrice = preferences.getString("EstimatedPrice", "");
    }

    public static void saveModelState(Context context) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString("CurrentState", currentState.name())
                .putInt("IdTarget", MainActivity.idTarget)
                .putString("EstimatedPrice", estimatedPrice)
                .apply();
    }
}
