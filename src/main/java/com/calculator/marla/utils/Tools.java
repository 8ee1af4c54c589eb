/*
 * Two static Android helpers: one asks the connectivity service whether a network can be used
 * right now, the other paints the window's status bar with a colour resource.
 */
package com.calculator.marla.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

public class Tools {

    /**
     * True when the device has an active network that is connected.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the device has no active network, which the check below turns into false.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Colours the status bar with the given colour resource.
     */
    public static void setSystemBarColor(Activity activity, int colorRes) {
        Window window = activity.getWindow();
        // A status bar colour only takes effect when the window draws its system bar backgrounds
        // and the translucent status flag is off, hence both flag changes first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(ContextCompat.getColor(activity, colorRes));
    }
}
