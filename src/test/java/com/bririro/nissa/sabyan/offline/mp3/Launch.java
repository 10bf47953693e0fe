package com.bririro.nissa.sabyan.offline.mp3;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: opens the screen named by -Dscreen (Audio320807, Audio320816 or Audio320832) through its launcher
 * entry, prints what it shows and saves a PNG of its window as target/&lt;screen&gt;.png.
 * Run with: mvn test -Dtest=Launch -Dscreen=Audio320807
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launch {
    @Test
    public void start() throws Exception {
        // Without -Dscreen the lookup searches for ".null" and fails with "no launcher entry".
        String screen = System.getProperty("screen");
        Activity activity = new Host().launch(screen).get();
        System.out.print(Host.describe(activity));
        View window = activity.getWindow().getDecorView();
        // The window size comes from the qualifiers w360dp-h640dp. The NATIVE graphics mode makes
        // draw() produce real pixels.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and target/ must already exist.
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/" + screen + ".png");
    }
}
