/*
 * Starts the app as the launcher would: a local BackendServer is started and the server setting is
 * pointed at it. SplashScreenActivity is built with the whole lifecycle, and the main looper is
 * pumped until the splash starts another activity. The test checks that this activity is the gate
 * with the unofficial variant, then builds that activity from the same intent. Each screen is
 * drawn off-screen into a 720×1280 bitmap and written as a PNG.
 */
package com.zenledor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import com.zenledor.android.feature.gate.GateActivity;
import container.AppContainer;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stubs.backend.BackendServer;

/**
 * The start, as a tap on the launcher icon runs it: the backend stand-in on 127.0.0.1, the server
 * setting pointed at it, the manifest's application class, then the launcher activity until it routes
 * on, and the screen it opens. Each screen it shows is saved as a PNG under target/start/.
 * Run alone with: mvn test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        // The base URL comes from the started server, and the settings must hold it before the
        // splash is built, because the start's requests use it.
        server = new BackendServer(0);
        server.start();
        AppContainer.getInstance().getAppSettings().setServerUrl(server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void startRoutesFromTheSplashToTheNextScreen() throws Exception {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent next = awaitNextActivity(splash.get(), 30_000);
        // The splash is saved before the asserts, so its image exists even when routing fails.
        screenshot(splash.get(), "1-splash");
        assertNotNull("the splash never routed on", next);
        // This build is not the signed original: the integrity check sends the start to the gate.
        assertEquals(GateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("UNOFFICIAL", next.getStringExtra("gate_variant"));

        // The reached activity is built from the very intent the splash started, so its extras,
        // such as gate_variant, reach it.
        Activity reached = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Idling lets work posted during setup run before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(reached, "2-" + reached.getClass().getSimpleName());
        System.out.println("Start reached " + reached.getClass().getName());
    }

    /** Runs the main looper while the start's background work answers, until an activity is started. */
    static Intent awaitNextActivity(Activity from, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Lays out and draws the decor view at a fixed 720×1280 pixels, which is 360×640 dp at xhdpi's
     * factor of 2, matching the test qualifiers.
     */
    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = 720, h = 1280;
        // EXACTLY specs force the decor view to the bitmap size whatever the window reports, so
        // every screenshot has the same dimensions.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        // mkdirs has no effect when target/start already exists.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
