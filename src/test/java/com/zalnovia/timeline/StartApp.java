/*
 * Drives the app the way a launcher would under Robolectric and records the screen it settles on.
 * start first makes the battery, storage and notification-listener checks pass, then follows a
 * chain of activity intents. For each one it builds the named activity, runs two seconds of
 * simulated main-looper time, and takes the next activity that activity started. The chain ends
 * when an intent is missing, has no component or targets another package. The last activity's
 * decor view and any dialogs still showing are printed through printTexts, and the decor view is
 * laid out and drawn into a PNG.
 */
package com.zalnovia.timeline;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command (not part of the test run): starts the app from the manifest's launcher
 * activity as a user who has granted the launch checks, follows the app's own activity starts to the
 * screen it settles on, prints that activity's class name and its visible texts, and saves it as
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Exempts the app from battery optimisation, grants external storage writing, and lists
        // this package's MainService in flattened package/class form as an enabled notification
        // listener, so that checks reading these three sources see them granted.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + app.getPackageName() + ".MainService");

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // An intent with only an action, such as a system settings page, or one aimed at another
        // package cannot be built as one of this app's classes, so either ends the walk.
        while (intent != null && intent.getComponent() != null
                && app.getPackageName().equals(intent.getComponent().getPackageName())) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() runs create, start, postCreate, resume and visible, so the activity reaches
            // its resumed, visible state before the looper is run.
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // Two seconds of simulated time lets delayed main-thread work run, so any start it
            // posts is recorded before the next line reads it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // getNextStartedActivity consumes the recorded intent and gives null when nothing was
            // started, which ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }

        System.out.println("Screen: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root, "  ");
        // ShadowDialog lists every dialog shown so far, including dismissed ones, so isShowing
        // keeps only those still on screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("Dialog:");
                printTexts(dialog.getWindow().getDecorView(), "  ");
            }
        }

        // The decor view may have no size yet; a zero width or height falls back to 480 by 800, so
        // a 0 by 0 root gives a 480x800 image.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        // Measuring and laying out at exactly that size gives every child real bounds before draw,
        // so the drawn tree matches the bitmap size.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a missing target folder makes the
        // constructor throw; try-with-resources closes the stream even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start-screen.png");
    }

    private static void printTexts(View view, String indent) {
        // only what shows on the screen: not hidden, not transparent, not scrolled or paged off it
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0 || !view.getGlobalVisibleRect(new Rect())) {
            // A failed check skips the view together with its whole subtree, so text inside a
            // hidden or off-screen container is never printed.
            return;
        }
        // Buttons and edit fields are TextViews too; any of them with empty text is skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // The same indent is passed to every child, so the output is a flat list in child
            // order, not a nested tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
