package com.evlevan.crossdj;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program as a user does, from the launcher, and follows it to the screen it reaches;
 * prints that activity's name and writes a screenshot of it. Run it with the README's start
 * command: -Dmusic names a folder of music (a few tones are made when it is not given) and
 * -Dscreenshot the PNG file to write.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String music = System.getProperty("music");
        // An empty -Dmusic counts as unset. The default folder is under target and is not deleted
        // after the run.
        File folder = music != null && !music.isEmpty() ? new File(music)
                : AppHost.makeMusicFolder(new File("target/start-music"), "Morning Tone", "Evening Tone", "Night Tone");
        Activity screen = new AppHost(folder).launch(Duration.ofSeconds(10));

        View decor = screen.getWindow().getDecorView();
        // The screen must be laid out first: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode is needed for this drawing to give real pixels.
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screenshot", "target/start-screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing: " + screen.getClass().getName() + "; screenshot: " + png.getAbsolutePath());
    }
}
