/*
 * Installs a Toolbar as the activity's action bar and turns its up arrow on or off.
 */
package com.solteno.ui;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class CustomActionBar {

    private AppCompatActivity activity;
    private Toolbar toolbar;

    public CustomActionBar(AppCompatActivity activity, Toolbar toolbar) {
        this.activity = activity;
        this.toolbar = toolbar;
    }

    public void build(boolean showBack) {
        activity.setSupportActionBar(toolbar);

        // Non-null only once a toolbar is installed or the theme supplies a bar; a null here
        // throws on the next line.
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(showBack);
    }
}
