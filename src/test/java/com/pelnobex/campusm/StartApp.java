/*
 * main runs the nested Run test through JUnitCore, so that Robolectric supplies the Android
 * environment, and exits with 0 on success or 1 on failure. Unlike AppRun.prepare, it starts no
 * server and leaves baseURL as configured, so the server it is pointed at must already be up. Run
 * stores the sign-in, starts FragmentHolder, waits for the week, prints it, and draws the window
 * to a PNG.
 */
package com.pelnobex.campusm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pelnobex.campusm.activity.FragmentHolder;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its host would, against a calendar server that is already running:
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.pelnobex.campusm.StartApp \
 *       -Dexec.args="student secret"
 * The two arguments are the user's sign-in, stored as the startup sign-in would store it. It
 * builds and resumes FragmentHolder, waits for the week, prints its title and rows, and saves the
 * screen to target/start.png.
 */
public class StartApp {
    public static void main(String[] args) {
        // The test runs in Robolectric's own class loader, so the sign-in goes over as a property.
        System.setProperty("start.signIn", String.join("\n", args));
        Result result = JUnitCore.runClasses(Run.class);
        // Failures go to standard error with their stack traces, because nothing else reports
        // them.
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics make the later draw produce real pixels in the bitmap.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() throws Exception {
            cmApp app = (cmApp) RuntimeEnvironment.getApplication();
            // The "" default splits into a single element, so credentials are stored only when
            // exactly two arguments were given.
            String[] signIn = System.getProperty("start.signIn", "").split("\n");
            if (signIn.length == 2)
                for (String code : new String[]{"CAL", "TT"})
                    app.getSharedPreferences("cmCredentials", Context.MODE_PRIVATE).edit()
                            .putString(code + ".username", signIn[0]).putString(code + ".password", signIn[1]).commit();
            // waitForWeek fails after 20 seconds if the server never answers.
            FragmentHolder holder = AppRun.start().get();
            AppRun.waitForWeek(holder);
            System.out.println(holder.getSupportActionBar().getTitle() + ": " + AppRun.title(holder));
            for (String row : AppRun.rows(holder))
                System.out.println("  " + row);

            View screen = holder.getWindow().getDecorView();
            // The size comes from the laid-out window; a zero width or height would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The target directory must exist, or opening the file throws.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to target/start.png");
        }
    }
}
