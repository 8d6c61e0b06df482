/*
 * Launches Main under Robolectric on a fixed 360x720 dp xhdpi screen, prints each spinner row's
 * name and the archive from Globals, then draws the window's decor view into a bitmap and saves it
 * as a PNG.
 */
package com.pellavio.sohowrapper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;

import com.pellavio.sohowrapper.spinner.SpinnerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start here: launches Main in Robolectric, prints the type spinner's rows and writes
 * the screen to target/main.png. Run it with -Dtest=StartMain (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartMain {
    @Test
    public void start() throws Exception {
        // setup() runs create, start and resume; visible() attaches the window, so the decor view
        // has a size to draw.
        Main main = Robolectric.buildActivity(Main.class).setup().visible().get();
        Spinner spinner = main.findViewById(R.id.spinner1);
        for (int i = 0; i < spinner.getCount(); i++) {
            // The cast expects every adapter item to be a SpinnerItem; any other type throws
            // ClassCastException.
            System.out.println("type " + i + ": " + ((SpinnerItem) spinner.getItemAtPosition(i)).getName());
        }
        System.out.println("archive: " + Globals.getArchive());
        View screen = main.getWindow().getDecorView();
        // At xhdpi (2 px per dp), 360x720 dp is 720x1440 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
