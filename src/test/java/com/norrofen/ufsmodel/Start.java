/*
 * Launches the app as the tests do, renders its main screen at the configured phone size into
 * target/screen.png, and prints the screen's visible text. The native graphics mode is what lets
 * drawing produce real pixels in the bitmap.
 */
package com.norrofen.ufsmodel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric hosts the app. This installs stubs/libadb.so as the app's native library,
 * launches MainActivity through the launcher intent, lets the warm-up run and saves the screen to
 * target/screen.png. Run by the README's start command, not by the plain test command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Phone.install();
        Activity a = Phone.launch().get();
        View v = a.getWindow().getDecorView();
        // The qualifiers w411dp-h891dp at xhdpi, a factor of 2, give a display of 822 by 1782
        // pixels.
        int w = a.getResources().getDisplayMetrics().widthPixels;
        int h = a.getResources().getDisplayMetrics().heightPixels;
        // Measuring and laying out with exact specs at the display size fixes the view geometry to
        // match the bitmap before drawing.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shot));
        File out = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream os = new FileOutputStream(out)) {
            // The quality argument has no effect for PNG, which is lossless.
            shot.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screen saved to " + out);
        System.out.println(Phone.screen(a));
    }
}
