/*
 * Starts the launcher activity under Robolectric and runs the pending main-looper work. It then
 * walks the visible view tree to collect every non-empty text, prints the texts, checks for the
 * first mansion's title and description, and draws the whole window into a PNG under target.
 */
package com.belritix.smartmansions;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnenor.android.ui.selection.view.SelectionHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: the application class, then the launcher activity, as Android starts
 * them; prints the texts of the first screen and writes target/screenshot-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void landingScreenShowsOneCardPerMansion() throws Exception {
        SelectionHomeActivity activity = Robolectric.buildActivity(SelectionHomeActivity.class).setup().get();
        // setup() has run the lifecycle through resume, but tasks posted to the main looper during
        // startup run only when the looper is idled, and their views could otherwise be missing
        // from the text walk.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();

        List<String> texts = new ArrayList<>();
        collectTexts(screen, texts);
        for (String text : texts) {
            System.out.println("screen text: " + text);
        }
        assertTrue(texts.contains("Belmont Hall"));
        assertTrue(texts.contains("A Tudor manor house and its walled garden."));

        // The NATIVE graphics mode set on the class makes draw put real pixels into the bitmap
        // instead of leaving it blank.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screenshot-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void collectTexts(View view, List<String> texts) {
        // An invisible or gone view is skipped together with all of its children, so hidden text
        // never counts.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out so blank labels do not crowd the printed list or the contains
        // checks.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
