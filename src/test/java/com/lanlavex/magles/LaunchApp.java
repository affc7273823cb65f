/*
 * Launches MainActivity as the tests do and closes the drawer. It then lets a second of looper
 * time pass, draws the whole window into a bitmap, saves it as a PNG and prints where it went.
 */
package com.lanlavex.magles;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in Robolectric, its host here: the launcher intent opens MainActivity, and a
 * picture of its screen is written to target/magles-start.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class LaunchApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = AppTest.launch();
        //the drawer opens on the first run: close it, as the user would, to see the home screen
        activity.<DrawerLayout>findViewById(R.id.drawer_layout).closeDrawer(GravityCompat.START, false);
        // Advances the main looper clock by one second and runs whatever falls due, so layout and
        // posted work settle before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = activity.getWindow().getDecorView();
        // Sized from the decor view, which follows the configured 411 by 891 dp screen at xhdpi,
        // twice the base density, so about 822 by 1782 pixels. NATIVE graphics mode makes the
        // drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/magles-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored. The try closes the file even if
            // compressing fails.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("MainActivity started; its screen is in " + png.getAbsolutePath());
    }
}
