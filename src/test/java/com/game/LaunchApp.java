/*
 * Starts the launcher activity under Robolectric and renders what a user would see. The activity
 * window is drawn into a bitmap, each showing dialog is drawn centred on top of it, and the text
 * of every TextView is printed to standard output. The picture is saved as a PNG under target,
 * which must already exist relative to the working directory.
 */
package com.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Android's part, played by Robolectric. It launches logoActivity as the launcher
 * would, prints the texts on the screen and writes the screen to target/screen.png.
 * Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // setup() runs create, start and resume, and idling the main looper then runs the work the
        // activity posted during start-up.
        logoActivity activity = Robolectric.buildActivity(logoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the decor view must already have been
        // laid out at this point.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        printTexts(screen);
        // Each dialog has a window of its own and is not a child of the decor view, so it is
        // printed and drawn separately.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View panel = dialog.getWindow().getDecorView();
                printTexts(panel);
                // save and restore keep one dialog's translation from shifting the next dialog.
                canvas.save();
                // Centres the panel. For example, a screen 1080 wide and a panel 880 wide give an
                // x offset of 100.
                canvas.translate((screen.getWidth() - panel.getWidth()) / 2f, (screen.getHeight() - panel.getHeight()) / 2f);
                panel.draw(canvas);
                canvas.restore();
            }
        }
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
    }

    /**
     * Walks the tree depth first. TextView subclasses such as buttons and check boxes are printed,
     * other ViewGroups are recursed into, and plain views are skipped.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
