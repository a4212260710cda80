/*
 * Checks the water screen in two ways. Mainwater goes through its lifecycle to show that the wave
 * takes the level in waterheightcld only while the screen is resumed. FragmentMainwater is
 * inflated in a plain FragmentActivity to check its layout rules.
 */
package src.filter.iwater;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The water screen: Mainwater, and FragmentMainwater in a test host. */
@RunWith(RobolectricTestRunner.class)
public class MainwaterTest {

    /** Lets the wave's animations run for longer than they last (one second). */
    static void idle() {
        // Advances the main looper's clock by 1.5 s, so the level read afterwards is the final
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    public void waveStartsOnResumeAndIsCancelledOnPause() {
        CloudParameter.waterheightcld = 0.6f;
        ActivityController<Mainwater> c = Robolectric.buildActivity(Mainwater.class).setup();
        WaveView wave = c.get().findViewById(R.id.wave);
        idle();
        // The wave has risen to the level set before setup.
        assertEquals(0.6f, wave.getWaterLevelRatio(), 0.001f);
        CloudParameter.waterheightcld = 0.2f;
        // No idle runs between this resume and the next pause, so the animation toward 0.2 is
        // cancelled before it moves and the wave stays at 0.6.
        c.pause().resume().pause();
        idle();
        assertEquals(0.6f, wave.getWaterLevelRatio(), 0.001f);
        c.resume();
        idle();
        // A resume with no pause after it lets the level reach the new value.
        assertEquals(0.2f, wave.getWaterLevelRatio(), 0.001f);
    }

    @Test
    public void fragmentInflatesWaveOverEmptyDropWithLineBelow() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentMainwater()).commitNow();
        View wave = host.findViewById(R.id.wave), empty = host.findViewById(R.id.waterempty);
        assertTrue(wave instanceof WaveView);
        // The wave and the empty drop share one LayoutParams object, so they are laid out on the
        // same spot.
        assertSame(wave.getLayoutParams(), empty.getLayoutParams());
        RelativeLayout.LayoutParams line = (RelativeLayout.LayoutParams) host.findViewById(R.id.verline).getLayoutParams();
        assertEquals(R.id.waterempty, line.getRules()[RelativeLayout.BELOW]);
        // The top margin is one thousandth of screen_hight, cast down to an int.
        assertEquals((int) (Commomparms.screen_hight * 0.001), line.topMargin);
        assertEquals(3, line.width);     // the line's own 1dp x 40dp (xxhdpi), not the wave's size
        assertEquals(120, line.height);
    }
}
