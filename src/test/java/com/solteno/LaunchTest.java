package com.solteno;

import static org.junit.Assert.assertFalse;

import com.google.firebase.provider.FirebaseInitProvider;
import com.solteno.activity.ActivityAutologin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void autologinAndMainActivityLaunch() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        assertFalse(Robolectric.buildActivity(ActivityAutologin.class).setup().get().isFinishing());
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }
}
