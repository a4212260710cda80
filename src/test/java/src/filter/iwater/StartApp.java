/*
 * Sets up what the launcher screen may talk to before launching it: the BLE service binding,
 * CloudServer, StationServer and advertising Devices. The activity class comes from the launch
 * intent's component, so whichever activity the manifest marks as launcher is the one built. The
 * window is measured and laid out by hand before drawing, and printTexts then walks the view tree
 * depth first.
 */
package src.filter.iwater;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host (README: the start command): launches the manifest's launcher
 * activity under Robolectric, draws its window to target/screen.png and prints the texts it shows.
 * Not named *Test, so `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Done before launch so that any bindService call the activity makes finds a service.
        bindBluetoothLeService();
        standin.CloudServer.start();
        standin.StationServer.start();
        standin.Devices.advertise();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        View root = activity.getWindow().getDecorView();
        // A decor view that is not attached has no size until it is measured and laid out; EXACTLY
        // fixes it at 1080 × 1920 px.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " (target/screen.png)");
        printTexts(root);
    }

    /** Robolectric runs no service for bindService: hand it the app's own BluetoothLeService. */
    static void bindBluetoothLeService() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Any bindService for this component now gets the binder of a service that Robolectric has
        // created and started.
        org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
    }

    private static void printTexts(View view) {
        // isShown also requires every ancestor to be visible, so text on hidden parts of the
        // screen is skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
