/*
 * Launches the app under Robolectric with native graphics on a 360x640 dp xhdpi screen and saves
 * what would be visible as PNG files. start prepares the device, launches the launcher activity
 * and captures its screen and dialog. If that activity started another one, start brings it up in
 * lifecycle order: pause home, start the new activity, stop home, then settle. screen draws the
 * decor view into a bitmap and overlays any dialog attached to that activity; showingDialog finds
 * it by walking the wrapper chain of the dialog's context. A summary is printed to standard
 * output.
 */
package com.peltenix.challa.neon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app as Android does, on a device with the Play Store and Play services: ChallaApp,
 * then MainActivity from the launcher intent. An activity that the start opens on top (the first
 * launch's subscription popup) is started too. Writes what shows to target/start-screen.png (and
 * the home screen to target/start-home.png when something covers it) and prints the screen.
 * Not a test: run it with mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.grantPermissions(app);
        Device.setUp(app);

        ActivityController<? extends Activity> home = Device.launch(app);
        Activity showing = home.get();
        // Captured before anything is started over it; this image is written later only if another
        // activity ends up on top.
        Bitmap homeScreen = screen(showing);
        Dialog homeDialog = showingDialog(showing);
        // Non-null when the launched activity started another one while launching.
        Intent next = shadowOf(showing).getNextStartedActivity();
        if (next != null) {
            // The opened activity comes on top, and the home screen stops behind it.
            home.pause();
            showing = Device.start(next).get();
            home.stop();
            Device.settle();
        }

        File screenFile = new File("target", "start-screen.png");
        write(screen(showing), screenFile);
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Launcher activity: " + home.get().getClass().getName()
                + " (dialog over it: " + (homeDialog == null ? "none" : homeDialog.getClass().getName()) + ")");
        System.out.println("Showing: " + showing.getClass().getName()
                + (showing != home.get() ? " (opened by " + home.get().getClass().getSimpleName() + " on top of it"
                + (next.getBooleanExtra("isPopup", false) ? ", isPopup" : "") + ")" : ""));
        Dialog dialog = showingDialog(showing);
        System.out.println("Dialog showing: " + (dialog == null ? "none" : dialog.getClass().getName()));
        System.out.println("Screenshot: " + screenFile.getPath());
        if (showing != home.get()) {
            File homeFile = new File("target", "start-home.png");
            write(homeScreen, homeFile);
            System.out.println("Home screen beneath it: " + homeFile.getPath());
        }
    }

    /** The activity's window, with a showing dialog over it on a dimmed background. */
    private static Bitmap screen(Activity activity) {
        Bitmap bitmap = draw(activity.getWindow().getDecorView());
        Dialog dialog = showingDialog(activity);
        if (dialog != null) {
            Canvas canvas = new Canvas(bitmap);
            // Alpha 153 of 255 is 60 percent black, dimming the activity behind the dialog.
            canvas.drawColor(Color.argb(153, 0, 0, 0));
            View decor = dialog.getWindow().getDecorView();
            // Centres the dialog. On the 720x1280 px bitmap (360x640 dp at xhdpi's 2x), a 600x400
            // dialog is drawn from (60, 440).
            canvas.translate((bitmap.getWidth() - decor.getWidth()) / 2f, (bitmap.getHeight() - decor.getHeight()) / 2f);
            decor.draw(canvas);
        }
        return bitmap;
    }

    private static Bitmap draw(View decor) {
        // Math.max(1, ...) keeps createBitmap from getting a zero size when the view has not been
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The latest dialog, when it is showing over this activity's window. */
    private static Dialog showingDialog(Activity activity) {
        // Only the most recent dialog is looked at, so an older dialog still showing is not found.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        Context context = dialog.getContext();
        // Unwraps ContextWrapper layers, such as a themed wrapper, until the activity itself or a
        // context that is not a wrapper is reached.
        while (context instanceof ContextWrapper && context != activity) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == activity ? dialog : null;
    }

    private static void write(Bitmap bitmap, File file) throws IOException {
        // Creates target/ when absent; the result is not checked, so any failure surfaces from the
        // stream instead.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
