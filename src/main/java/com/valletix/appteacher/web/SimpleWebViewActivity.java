package com.valletix.appteacher.web;

import android.graphics.Color;

import com.jalrorix.commonlib.activity.AbsFunctionActivity;

/**
 * Base of the app's screens (BaseViewActivity and the web and video containers): the status bar
 * colour they apply, on top of the shared screen functions.
 */
public abstract class SimpleWebViewActivity extends AbsFunctionActivity {

    protected int statusbarColor = Color.WHITE;
}
