/*
 * Starts the app through Screen, draws its whole window into a bitmap and writes that bitmap out
 * as a PNG file.
 */
package wali.picsimulator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the host's part under Robolectric as Android does from the launcher icon. It
 * opens BaseForm with external storage mounted, grants the storage permission when asked and
 * saves the window as target/screen.png. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
    @Test
    public void start() throws Exception {
        View window = Screen.start().getWindow().getDecorView();
        // The decor view is already laid out here, about 720 by 1280 pixels for 360x640 dp at
        // xhdpi's 2x density; a zero width or height would make createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // Resolved against the working directory; if the target folder does not exist,
        // FileOutputStream throws.
        File png = new File("target", "screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }
}
