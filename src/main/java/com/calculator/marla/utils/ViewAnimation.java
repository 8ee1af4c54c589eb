package com.calculator.marla.utils;

import android.view.View;

public class ViewAnimation {

    /**
     * Takes the view off the screen at once.
     */
    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Brings the view on the screen with a short fade in.
     */
    public static void show(View view) {
        // Reset to transparent first, so a view left half-faded still fades in from zero.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(200);
    }
}
