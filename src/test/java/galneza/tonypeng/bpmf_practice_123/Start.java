/*
 * Launches MainActivity under Robolectric with extras taken from system properties, then advances
 * the clock 5 s so the opening steps finish. It draws the window's decor view into an ARGB bitmap,
 * saves it as a PNG and prints the layout's current label. It runs as a JUnit test method and
 * asserts nothing.
 */
package galneza.tonypeng.bpmf_practice_123;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command, not a test: the host's part only. Robolectric starts MainActivity as the
 * launcher would, with the extras -Dmode and -Dbpmf, runs the clock through the name sound and the
 * demo, and writes the window to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // With no -Dmode the value is "0". A value that is not a number throws
        // NumberFormatException and fails the run.
        intent.putExtra("mode", Integer.parseInt(System.getProperty("mode", "0")));
        if (System.getProperty("bpmf") != null) {
            intent.putExtra("bpmf", System.getProperty("bpmf"));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        View window = activity.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so the window has to be laid out by
        // setup() before this point.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target directory, so the directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        BPMFRelativeLayout layout = (BPMFRelativeLayout) content.getChildAt(0);
        System.out.println("Label: " + layout.bpmfLabel.getText() + "; screenshot: target/screenshot.png");
    }
}
