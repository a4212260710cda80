/*
 * Tests Setting on the screen reached from Waterside's drawer after the engineer code. The ringer
 * halves write the voice field of record 1 and swap the two icons. The days picker stores its
 * index as the clock field and schedules one alarm for that span, or none for the last index,
 * while cancel stores nothing. openPicker() opens the dialog and checks which index it shows, and
 * icon() reads which resource a view's background came from.
 */
package src.filter.iwater;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Process;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** Setting on a fresh install (record 1 as ItemDAO.intisql() makes it), from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    Setting setting;
    ItemDAO dao;

    /** Engineer code, the meter, Waterside's drawer item menu3. */
    @Before
    public void freshInstall() throws Exception {
        AppFlow.reset();
        Waterside water = AppFlow.openMeter(AppFlow.engineer());
        AppFlow.touch(water.findViewById(R.id.menu3));
        setting = AppFlow.follow(water, Setting.class);
        // A DAO on the activity reads what each tap wrote to record 1.
        dao = new ItemDAO(setting);
    }

    int icon(int id) {
        // Robolectric records the resource id a drawable was created from, so icons compare as
        // ids.
        return shadowOf(setting.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void ringerHalvesStoreVoiceAndSwapIcons() {
        setting.findViewById(R.id.ringright).performClick();
        assertEquals("0", dao.get(1).getVoice());
        assertEquals(R.mipmap.setting_icon_a_ringer_0, icon(R.id.ringsound));
        assertEquals(R.mipmap.setting_icon_a_mute_1, icon(R.id.ringnude));
        setting.findViewById(R.id.ringleft).performClick();
        assertEquals("1", dao.get(1).getVoice());
        assertEquals(R.mipmap.setting_icon_a_ringer_1, icon(R.id.ringsound));
        assertEquals(R.mipmap.setting_icon_a_mute_0, icon(R.id.ringnude));
    }

    /** Opens the picker; it shows the stored index (2 when none is stored yet). */
    NumberPicker openPicker(int shown) {
        setting.findViewById(R.id.dayslayout).performClick();
        NumberPicker np = ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker1);
        assertEquals(shown, np.getValue());
        return np;
    }

    @Test
    public void doneStoresTheIndexAndSchedulesItsDelay() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) setting.getSystemService(Context.ALARM_SERVICE));
        // Indexes 0 to 4 give 1, 7, 30, 180 and 360 days in milliseconds; for example, 86400000 =
        // 24 × 3600 × 1000.
        long[] delays = {86400000L, 604800000L, 2592000000L, 15552000000L, 31104000000L};
        int shown = 2;
        for (int i = 0; i < delays.length; i++) {
            openPicker(shown).setValue(i);
            Dialog d = ShadowDialog.getLatestDialog();
            long before = System.currentTimeMillis();
            d.findViewById(R.id.done).performClick();
            assertFalse(d.isShowing());
            assertEquals(String.valueOf(i), dao.get(1).getClock());
            // Taking the alarm removes it; its trigger time less the delay must fall between the
            // times read before and after the click.
            long start = alarms.getNextScheduledAlarm().getTriggerAtMs() - delays[i];
            assertTrue(start >= before && start <= System.currentTimeMillis());
            // Nothing left means the click scheduled a single alarm.
            assertNull(alarms.peekNextScheduledAlarm());
            // The next opening must show the index just stored.
            shown = i;
        }
        assertEquals(setting.getString(R.string.TipTime5), ((TextView) setting.findViewById(R.id.days)).getText().toString());
        openPicker(4).setValue(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.done).performClick();
        // Index 5 is stored as "5", and the alarm that index 0 just set must be gone.
        openPicker(0).setValue(5);
        ShadowDialog.getLatestDialog().findViewById(R.id.done).performClick();
        assertEquals("5", dao.get(1).getClock());
        assertTrue(alarms.getScheduledAlarms().isEmpty()); // Off drops the reminder
    }

    @Test
    public void rotationRecreatesTheScreenAndKeepsTheApp() {
        Robolectric.buildActivity(Setting.class).setup().recreate();
        // A fresh Setting, not the one from the drawer, is recreated; the test checks only that
        // the process survives.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cancelStoresNothingAndButtonsKeepTheirWordsWhole() {
        openPicker(2).setValue(0);
        // Native graphics and an idle looper give the buttons a real text layout, so a line count
        // of 1 means no word wraps.
        ShadowLooper.idleMainLooper();
        for (int id : new int[] {R.id.cancel, R.id.done}) {
            assertEquals(1, ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getLineCount());
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        // The clock field stays the empty string a fresh record holds, and no alarm is set.
        assertEquals("", dao.get(1).getClock());
        assertTrue(shadowOf((AlarmManager) setting.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void backOpensWaterside() {
        setting.findViewById(R.id.setingback).performClick();
        assertEquals(Waterside.class.getName(),
                shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
    }
}
