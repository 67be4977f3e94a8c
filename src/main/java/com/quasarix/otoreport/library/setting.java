/*
 * Reads the four strings from the context's resources once, in the constructor. After that the
 * fields are plain public values that callers can read or overwrite.
 */
package com.quasarix.otoreport.library;

import android.content.Context;

import com.otoreport.app238reload.R;

/**
 * The app's server and identity settings, read from string resources.
 */
public class setting {

    public String serverUrl;
    public String appKey;
    public String appId;
    public String appName;

    public setting(Context context) {
        serverUrl = context.getString(R.string.server_url);
        appKey = context.getString(R.string.app_key);
        appId = context.getString(R.string.app_id);
        appName = context.getString(R.string.app_name);
    }
}
