/*
 * Opens whatever activity the package manager names as this app's launcher, waits until its
 * six-month buy button is enabled, then draws the window into a bitmap and writes it to
 * target/screen.png, printing the absolute path. The waitFor helper is also used by
 * SubscriptionActivityTest.
 */
package com.fenrivan.autowatchadblastads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** The start (Robolectric runs only under JUnit): the launcher's part, then the screen saved as a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This is null if the manifest declares no launcher activity, and the next line then
        // throws NullPointerException.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        final Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // The button is enabled only once plan details have loaded, so the picture is drawn with
        // prices shown.
        waitFor(() -> activity.findViewById(R.id.btnBuy6Months).isEnabled());

        View window = activity.getWindow().getDecorView();
        // The size comes from Robolectric's layout of the decor view; a zero width or height makes
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws
        // FileNotFoundException if the target folder does not exist.
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(png);
    }

    /** Runs the main looper until the condition holds, while billing answers from its own threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // It gives up after 500 rounds of 10 ms, about 5 seconds, without failing, so a condition
        // that never holds shows up only in the caller's later asserts.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Idling runs what other threads posted to the main looper during the sleep, which is
            // how background billing answers reach the activity.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
