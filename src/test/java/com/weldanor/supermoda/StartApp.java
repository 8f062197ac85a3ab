package com.weldanor.supermoda;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.weldanor.supermoda.handlers.PreferencesHandler;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): Robolectric as the app's host, on the catalogue stand-in. It launches the
 * launcher activity through the package manager, acts as a user on a first run, prints the home
 * screen's products and saves a screenshot. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // A first run asks for the country: the user picks the first one in the list.
        Activity activity = firstRun();
        System.out.println("Country: " + PreferencesHandler.getInstance(app).getActiveCountry());

        GridView grid = activity.findViewById(R.id.search_results_grid);
        // The user touches the help overlay away.
        View help = activity.findViewById(R.id.home_help_screen);
        help.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));

        ListAdapter products = grid.getAdapter();
        System.out.println("Promoted products: " + products.getCount());
        for (int i = 0; i < products.getCount(); i++) {
            // Passing null builds a fresh row per item, outside the grid, just to read its texts.
            View row = products.getView(i, null, grid);
            System.out.println("  " + ((TextView) row.findViewById(R.id.itemTitle)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.itemDescription)).getText());
        }

        // Images arrive in the background; give them a moment before the screenshot.
        long end = System.currentTimeMillis() + 2000;
        // waitFor is used as a sleep: the condition turns true only after 2000 ms.
        waitFor(() -> System.currentTimeMillis() > end);
        View screen = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view. A zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path lands under target/ of the working directory. That folder must exist,
        // or opening the stream fails.
        File file = new File("target/home-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
