package com.quasarix.otoreport.library;

import android.app.Activity;
import android.app.Application;

/**
 * The app's Application (named in the manifest); keeps the activity that is in front.
 */
public class GlobalVariables extends Application {

    /**
     * Null until setCurrentActivity is first called.
     */
    Activity currentActivity;

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
