package src.filter.iwater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: follows the app from one screen to the screen it started. */
final class AppFlow {
    private AppFlow() {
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
}
