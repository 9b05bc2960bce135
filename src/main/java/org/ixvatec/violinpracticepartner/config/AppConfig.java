/*
 * Supplies app-wide settings. A lazily created shared instance, bound to the application context,
 * gives the pieces folder inside internal file storage. Two other methods read values from outside
 * the instance: the content server base URL comes from a system property with a default, and the
 * app package name comes from a constant with a fixed fallback.
 */
package org.ixvatec.violinpracticepartner.config;

import android.content.Context;

import org.ixvatec.violinpracticepartner.AppConstants;
import org.ixvatec.violinpracticepartner.PracticePartnerApplication;

public class AppConfig {

    private static AppConfig instance;

    private Context context;

    public AppConfig(Context context) {
        this.context = context;
    }

    public static AppConfig getInstance()
    {
        // Created on the first call; every later call returns that same instance and its stored
        // context.
        if (instance == null) {
            instance = new AppConfig(PracticePartnerApplication.applicationContext);
        }
        return instance;
    }

    public String getPiecesDir(){
        return context.getFilesDir() + "/pieces";
    }

    public String getApiBaseUrl(){
        // A setting points the app at another content server, e.g. one on this machine.
        return System.getProperty("org.ixvatec.violinpracticepartner.apiBaseUrl", "https://appapi.example");
    }

    public static String getAppPackage(){
        return AppConstants.placeholder == null ? "org.ixvatec.clarinetpracticepartner" : AppConstants.placeholder;
    }
}
