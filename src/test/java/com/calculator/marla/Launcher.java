/*
 * Runs IndexActivity once under Robolectric and reports the outcome on standard output: the
 * visible texts of the screen and of any showing dialog, the latest toast, every started
 * activity's URI and whether the activity is finishing. launch() builds the activity through
 * start(), applies each tap from the taps system property in order with a one-second idle after
 * it, then prints through the recursive print() and writes target/screen.png. A relaunch tap
 * destroys the activity and starts a new one in the same application, so preferences written so
 * far carry over.
 */
package com.calculator.marla;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import marla.calculator.R;

/**
 * The app's start: plays the device's part. Launches IndexActivity in Robolectric as the launcher
 * does, performs the taps named in -Dtaps (view id names, "back", "relaunch"), then prints the
 * screen and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        // Work handed to AsyncTask runs inline, so a launch's background work finishes before the
        // next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<IndexActivity> controller = start();
        // An unset property splits into a single empty string, which is skipped below, so no taps
        // are made.
        for (String tap : System.getProperty("taps", "").split(",")) {
            IndexActivity activity = controller.get();
            if (tap.isEmpty()) {
                continue;
            } else if (tap.equals("back")) {
                activity.onBackPressed();
            } else if (tap.equals("relaunch")) {
                // The old activity goes through pause, stop and destroy before a new controller
                // replaces it; the next pass reads the new activity.
                controller.pause().stop().destroy();
                controller = start();
            } else {
                // Resolves the id name within the app's package; an unknown name gives 0.
                int id = activity.getResources().getIdentifier(tap, "id", activity.getPackageName());
                Dialog dialog = ShadowDialog.getLatestDialog();
                // A showing dialog is searched first, so its views take precedence over views with
                // the same id behind it.
                View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
                view = view != null ? view : activity.findViewById(id);
                // Text fields are focused rather than clicked, so later keypad taps type into
                // them.
                if (view instanceof EditText) {
                    view.requestFocus();
                } else if (view != null) {
                    view.performClick();
                } else {
                    ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
                }
            }
            // One second of looper time lets animations and posted work settle before the next
            // tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        IndexActivity activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        print(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog --");
            print(dialog.getWindow().getDecorView());
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // Drains the queue of started intents, printing each URI in start order.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + intent.getData());
        }
        System.out.println("finishing: " + activity.isFinishing());
        // The bitmap takes the decor view's laid-out size; native graphics mode makes draw render
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, relative to the working directory, or opening
        // the file throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static ActivityController<IndexActivity> start() {
        ActivityController<IndexActivity> controller = Robolectric.buildActivity(IndexActivity.class).setup();
        // Idles one second so the activity's delayed loading work has run before any tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller;
    }

    private static void print(View view) {
        // Walks the tree depth first and prints only TextViews that are currently shown, including
        // subclasses such as buttons and edit fields.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && view.isShown()) {
            // Views with no id are labelled "text"; the rest are labelled by their resource entry
            // name.
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "text";
            System.out.println(name + ": " + ((TextView) view).getText());
        }
    }
}
