/*
 * Looks up Settings.Secure.ANDROID_ID through the given context's content resolver, returning an
 * empty string instead of null when the platform has no value.
 */
package com.solteno.util;

import android.content.Context;
import android.provider.Settings;

public class AndroidId {

    private Context context;

    public AndroidId(Context context) {
        this.context = context;
    }

    public String getAndroidId() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }
}
