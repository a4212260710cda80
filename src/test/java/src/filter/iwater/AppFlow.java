package src.filter.iwater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import standin.CloudServer;
import standin.Devices;

/** Test helper: takes the app from its start to a screen, as a user would. */
final class AppFlow {
    private AppFlow() {
    }

    /** The stand-ins as new and the app's modes and reply flags unset (statics outlive a test). */
    static void reset() throws IllegalAccessException {
        Devices.reset();
        CloudServer.start();
        CloudServer.reset();
        for (Field f : CloudParameter.class.getFields()) {
            if (f.getType() == boolean.class) {
                f.setBoolean(null, false);
            }
        }
        CloudParameter.preimeter = "";
    }

    /** Starts the screen that from started last, which must be of type expected. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started no screen", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** The app from its launcher: the terms accepted, at the login screen. */
    static MainActivity start() {
        StartApp.bindBluetoothLeService();
        Exemption terms = Robolectric.buildActivity(Exemption.class).setup().get();
        terms.findViewById(R.id.linearLayout).performClick();
        terms.findViewById(R.id.acceptframe).performClick();
        return follow(terms, MainActivity.class);
    }

    /** Logged in (user mode), at the scan, which hears the advertised devices. */
    static BluetoothScan login(String email, String password) {
        MainActivity login = start();
        ((EditText) login.findViewById(R.id.loginemail)).setText(email);
        ((EditText) login.findViewById(R.id.loginpassword)).setText(password);
        login.findViewById(R.id.loginbutton).performClick();
        Devices.advertise();
        return follow(login, BluetoothScan.class);
    }

    /** In with the engineer code (the other mode), at the scan. */
    static BluetoothScan engineer() {
        MainActivity login = start();
        login.findViewById(R.id.engineerlink).performClick();
        EngineerPassword code = follow(login, EngineerPassword.class);
        ((EditText) code.findViewById(R.id.editpwd)).setText("5578");
        code.findViewById(R.id.enterlayout).performClick();
        Devices.advertise();
        return follow(code, BluetoothScan.class);
    }

    /** Taps the meter's row: Waterside opens on discovery and starts its read chain. */
    static Waterside openMeter(BluetoothScan scan) {
        ShadowLooper.idleMainLooper();
        scan.scanlist.performItemClick(null, scan.addresslist.indexOf(Devices.METER_ADDRESS), 0);
        return follow(scan, Waterside.class);
    }

    /** Idles the main looper until done holds, 10 s at most. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A press on a drawer item: its listener acts on the touch, not on a click. */
    static void touch(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
