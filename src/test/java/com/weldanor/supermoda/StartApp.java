package com.weldanor.supermoda;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldanor.supermoda.dialogs.CountriesDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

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
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // A first run asks for the country: the user picks the first one in the list.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CountriesDialog);
        Spinner countries = ShadowDialog.getLatestDialog().findViewById(R.id.country_selector);
        System.out.println("Country: " + countries.getItemAtPosition(1));
        countries.setSelection(1);

        GridView grid = activity.findViewById(R.id.search_results_grid);
        waitFor(() -> grid.getAdapter() != null);
        // The user touches the help overlay away.
        View help = activity.findViewById(R.id.home_help_screen);
        help.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));

        ListAdapter products = grid.getAdapter();
        System.out.println("Promoted products: " + products.getCount());
        for (int i = 0; i < products.getCount(); i++) {
            View row = products.getView(i, null, grid);
            System.out.println("  " + ((TextView) row.findViewById(R.id.itemTitle)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.itemDescription)).getText());
        }

        // Images arrive in the background; give them a moment before the screenshot.
        long end = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > end);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/home-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
