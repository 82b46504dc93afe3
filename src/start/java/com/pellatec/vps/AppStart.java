/*
 * Renders the app's first screen under Robolectric against a local StubServer and saves it as a
 * PNG. The server's URL goes into the base-URL system property before any activity is built. The
 * launch intent's activity is then built and made visible, and at most one activity it starts is
 * followed. That window's decor view is drawn into a bitmap. The finally block stops the server
 * even when launching, drawing or writing throws.
 */
package com.pellatec.vps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is this app's host here. Starts the server stand-in, launches the
 * manifest's launcher activity, follows it to the screen it opens and writes that screen to
 * target/start-screen.png. Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        // Set before any activity exists, so code that reads this property during setup already
        // sees the server's URL.
        System.setProperty("com.pellatec.vps.apiBaseUrl", server.url());
        try {
            Context context = RuntimeEnvironment.getApplication();
            Activity screen = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
            // Only one hop is followed: if the launcher screen starts nothing, the launcher screen
            // itself is captured.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                screen = launch(next);
            }
            View decor = screen.getWindow().getDecorView();
            // The decor view has a size here only because launch called visible(). The qualifiers
            // set a 360x640 dp screen at xhdpi, which is two pixels per dp.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File output = new File("target/start-screen.png");
            try (FileOutputStream stream = new FileOutputStream(output)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println(screen.getClass().getSimpleName() + " shown, written to " + output.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The class is loaded by name so whichever activity the intent names can be built.
        // asSubclass throws ClassCastException if that class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }
}
