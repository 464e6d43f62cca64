/*
 * Starts the home activity once under Robolectric against a StubServer and saves what its window
 * draws as a PNG. Nothing is asserted; the run only produces an image to look at.
 */
package valsalor.com;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import server.StubServer;
import valsalor.com.activity.FunctionHomeActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): the server stand-in on the port the app's server setting names, then
 * FunctionHomeActivity under Robolectric as the host, its screen written to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        // The port is fixed, so a second run while another process holds 8089 fails here, before
        // any activity starts.
        StubServer server = new StubServer(8089);
        try {
            FunctionHomeActivity activity = Robolectric.buildActivity(FunctionHomeActivity.class).setup().get();
            // Fifty rounds of draining the main looper with 40 ms pauses (about two seconds) let
            // replies from background requests be posted and handled before the screen is drawn.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(40);
            }
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, which the configured qualifiers
            // set: 360 by 720 dp at xhdpi, twice those values in pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory; if the target folder is absent the
            // stream constructor throws.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen written to target/start.png");
        } finally {
            // Stopping the server in finally frees the port even when setup or drawing throws.
            server.stop();
        }
    }
}
