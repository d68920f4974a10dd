/*
 * Starts the app through its launcher intent under Robolectric and makes it visible. It then lays
 * out and draws the window's root view into a 1080 by 1920 bitmap and saves that as a PNG. Finally
 * it prints, depth first, the text or hint of each shown TextView. It is run by hand for a look at
 * the first screen and asserts nothing.
 */
package chat.aman.socialchatapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android does (the stand-in server up, the manifest's launcher activity),
 * writes its screen to target/launch.png and prints the texts it shows. Not part of the test run:
 * `mvn -q test -Dtest=AppLauncher`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTestBase {

    @Test
    public void start() throws Exception {
        // visible() attaches the window, which is needed before views report isShown and before
        // the decor view has children to draw.
        Activity activity = launch().visible().get();
        View screen = activity.getWindow().getDecorView();
        // Fixed, exact sizes give the same layout on every run, whatever window size Robolectric
        // would choose; draw needs a measure and layout pass first.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Quality 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + " shown; screen written to " + png.getAbsolutePath());
        printTexts(screen);
    }

    private static void printTexts(View view) {
        // isShown is false for a hidden view and for everything below it, so returning here skips
        // a whole hidden subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty fields print their hint, so an empty form still lists its prompts.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
