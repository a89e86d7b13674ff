/*
 * Checks that the autologin launcher and the main activity both come up under Robolectric without
 * finishing themselves right after setup.
 */
package com.solteno;

import static org.junit.Assert.assertFalse;

import com.solteno.activity.ActivityAutologin;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher and the main screen start under Robolectric. */
public class LaunchTest extends AppHost {

    @Test
    public void autologinAndMainActivityLaunch() {
        assertFalse(Robolectric.buildActivity(ActivityAutologin.class).setup().get().isFinishing());
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }
}
