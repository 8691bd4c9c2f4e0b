/*
 * Drives the app from its launcher to the screen it hands on to and prints every non-empty text in
 * the visible view tree. It then lays the window out at 1080 by 1920 pixels and writes it as a PNG
 * to the path in the app.screenshot property, or to target/screen.png when that property is unset.
 */
package obronor.elementfleet.tech.obronor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Not a test: `mvn test -Dtest=RunApp` starts the app from its launcher against the stand-in server, prints
 * the texts on the screen it reaches and saves a screenshot to target/screen.png (or -Dapp.screenshot=FILE).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        Activity activity = TestApp.launch();
        // An always-true condition makes waitUntil idle the main looper once, so work already
        // posted, such as handling server replies, runs before the texts are read.
        TestApp.waitUntil(() -> true);
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        // The window is measured and laid out at exactly the bitmap's size before drawing;
        // otherwise draw would use whatever sizes the views already had, not the full frame.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("app.screenshot", "target/screen.png"));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== screenshot: " + out.getAbsolutePath());
    }

    /**
     * Walks depth first in child order. A view that is not VISIBLE is skipped together with its
     * whole subtree, and any TextView subclass holding text, buttons included, is printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
