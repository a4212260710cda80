/*
 * Runs the meter screens against the BLE devices from Devices. Each test logs in as a member or
 * with the engineer code, taps the meter in the scan, and waits with settle until Waterside's read
 * chain and any user-mode cloud thread have finished. Only then does it read views, dialogs, the
 * local Item record and the meter's own fields. Meter fields changed before a tap or refresh are
 * what the next read chain reports.
 */
package src.filter.iwater;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static src.filter.iwater.AppFlow.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.Devices;
import standin.Meter;

/** The meter over BLE: scan, dashboard read chain, rename, reset, logout, lost link, device info. */
@RunWith(RobolectricTestRunner.class)
public class MeterTest {

    @Before
    public void setUp() throws Exception {
        AppFlow.reset();
    }

    @Test
    public void scanListsMeterOnceAndTapConnectsAndOpensWaterside() throws Exception {
        BluetoothScan scan = engineer();
        // Hearing the meter again during the scan must not add a second row; a row's text is the
        // name, a newline and the address.
        Devices.advertise(); // heard again while scanning
        ShadowLooper.idleMainLooper();
        ListView list = scan.findViewById(R.id.scanlist);
        int rows = 0;
        for (int i = 0; i < list.getCount(); i++) {
            rows += list.getItemAtPosition(i).toString().equals("M1\n" + Devices.METER_ADDRESS) ? 1 : 0;
        }
        assertEquals(1, rows);
        // Item 1's address is blanked first, so the check after the tap shows that connecting
        // writes it.
        Item item1 = new ItemDAO(scan).get(1);
        item1.setAddress("");
        ItemDAO.updata(item1);

        Waterside w = openMeter(scan);
        // The tap stores the address in three places: the local record, preimeter and the open
        // GATT's device.
        assertEquals(Devices.METER_ADDRESS, new ItemDAO(w).get(1).getAddress());
        assertEquals(Devices.METER_ADDRESS, CloudParameter.preimeter);
        assertEquals(Devices.METER_ADDRESS, CloudParameter.mgattcld.getDevice().getAddress());
    }

    @Test
    public void dashboardShowsChainAndRefreshShowsMeterNowWithWarnings() throws Exception {
        Waterside w = openMeter(login("alice@example.com", "alice123"));
        // From the first chain: 600 of 1000 remaining gives 60%; the total carries its unit, the
        // battery shows icon 0, and no warning dialog appears.
        assertEquals("600", text(w, R.id.nowcapcity));
        assertEquals("60%", text(w, R.id.nowpercent));
        assertEquals("1000 liters", text(w, R.id.ca));
        assertEquals(" liters", text(w, R.id.nowunit));
        assertEquals(R.mipmap.main_icon_a_battery_0, icon(w.batteryimg));
        assertEquals("2024/05/17", text(w, R.id.date));
        assertTrue(dialogMessages().isEmpty());

        Meter m = Devices.meter();
        // The meter is changed under the open screen, and refresh reruns the chain.
        m.used = 1000;
        m.battery = 444;
        m.unitCode = 0x123;
        w.refresh.performClick();
        settle(w);
        // Used 1000 of 1000 leaves 0 and 0%; with the new unit code the total reads in gallons,
        // battery 444 gives icon 2, and both warning messages are showing.
        assertEquals("0", text(w, R.id.nowcapcity));
        assertEquals("0%", text(w, R.id.nowpercent));
        assertEquals("1000 gallons", text(w, R.id.ca));
        assertEquals(R.mipmap.main_icon_a_battery_2, icon(w.batteryimg));
        assertTrue(dialogMessages().contains(w.getString(R.string.CheckMsg4)));
        assertTrue(dialogMessages().contains(w.getString(R.string.CheckMsg5)));
    }

    @Test
    public void consumptionMeterShowsUsedAndRenamesTheMeter() throws Exception {
        // With this capacity the chain shows the used amount under the consumption label, hides
        // the percent, and makes the first drawer item the rename entry; engineer mode hides
        // settinginfo and middlestation.
        Devices.meter().capacity = 0x000F423F;
        Devices.meter().used = 1234;
        Waterside w = openMeter(engineer());
        assertEquals("1234", text(w, R.id.nowcapcity));
        assertEquals(w.getString(R.string.consumption), text(w, R.id.Remaining));
        assertEquals(View.INVISIBLE, w.nowpercent.getVisibility());
        assertEquals(w.getString(R.string.setDevicename), text(w, R.id.menutext1));
        assertEquals(View.GONE, w.settinginfo.getVisibility());
        assertEquals(View.GONE, w.middlestation.getVisibility());

        // deviceinfo opens the rename dialog; its positive button writes the name to the meter and
        // to the toolbar.
        touch(w.deviceinfo);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.programmerenter)).setText("Tap2");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Tap2", Devices.meter().name);
        assertEquals("Tap2", text(w, R.id.toolbar_title));
    }

    @Test
    public void filterResetZeroesUsedWaterAndShowsFullCapacity() throws Exception {
        Waterside w = openMeter(login("alice@example.com", "alice123"));
        touch(w.deviceinfof);
        // The chain runs again to its end, which uploads a second reading.
        waitFor(() -> standin.CloudServer.readings("alice@example.com").size() == 2);
        // settle is still needed after the second upload, so the views are read only when the
        // chain has ended.
        settle(w);
        // The filter reset sets used water to 0, shows a Success dialog, and remaining becomes the
        // full 1000 at 100%.
        assertEquals(0, Devices.meter().used);
        assertEquals("Success", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("1000", text(w, R.id.nowcapcity));
        assertEquals("100%", text(w, R.id.nowpercent));
    }

    @Test
    public void pauseAndResumeKeepOneReceiverAndOneBlinkLoop() throws Exception {
        // Battery 444 makes the icon blink.
        Devices.meter().battery = 444;
        Waterside w = openMeter(login("alice@example.com", "alice123"));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(w);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(w);
        ShadowLooper.idleMainLooper();
        // Each one-second step must flip the visibility exactly once; two blink loops would flip
        // it twice and leave it unchanged.
        for (int i = 0; i < 3; i++) { // the low battery icon blinks once a second
            int shown = w.batteryimg.getVisibility();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertNotEquals(shown, w.batteryimg.getVisibility());
        }
        w.refresh.performClick();
        settle(w);
        // After refresh, remaining is still 600 and there are exactly two readings, one per chain.
        assertEquals("600", text(w, R.id.nowcapcity));
        assertEquals(2, standin.CloudServer.readings("alice@example.com").size());
    }

    @Test
    public void logoutClearsRecordAndModesWithoutLostLinkWarning() throws Exception {
        Waterside w = openMeter(login("carol@example.com", "carol789"));
        // Dealermode is set by hand, so the logout must clear it along with usermode.
        CloudParameter.Dealermode = true;
        touch(w.logout);
        assertLoggedOut(w);
        assertFalse(dialogMessages().contains("搜尋不到裝置\n請檢查藍牙設備"));
    }

    @Test
    public void lostLinkWarnsThenClearsRecordAndModes() throws Exception {
        Waterside w = openMeter(login("alice@example.com", "alice123"));
        // Dropping the link raises a Warning dialog; its neutral button leads to the same
        // logged-out state as a logout.
        Devices.dropLink(Devices.METER_ADDRESS);
        ShadowLooper.idleMainLooper();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(w.getString(R.string.Warning), shadowOf(warning).getTitle().toString());
        warning.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertLoggedOut(w);
    }

    @Test
    public void deviceInformationShowsWhatTheEngineerChainRead() throws Exception {
        // The engineer chain reads battery 450 (icon 1), the meter's name and its own date.
        Devices.meter().battery = 450;
        Devices.meter().name = "Well-3";
        CloudParameter.mache_namecld = "Office Filter";
        Waterside w = openMeter(engineer());
        assertEquals("Well-3", text(w, R.id.toolbar_title));
        assertEquals("2024/03/01", text(w, R.id.date));
        assertEquals(R.mipmap.main_icon_a_battery_1, icon(w.batteryimg));

        touch(w.settinginfo);
        DeviceInformation info = AppFlow.follow(w, DeviceInformation.class);
        // DeviceInformation shows the same values as labelled lines, with 600 of 1000 as 60%.
        assertEquals("Machine name: Well-3", text(info, R.id.devinfoname));
        assertEquals("MAC: " + Devices.METER_ADDRESS, text(info, R.id.devinfomac));
        assertEquals("Total water: 1000 liters", text(info, R.id.devinfototal));
        assertEquals("Remaining water: 600 liters (60%)", text(info, R.id.devinforemain));
        assertEquals("Battery: 450", text(info, R.id.devinfopower));
    }

    private static void assertLoggedOut(Waterside w) {
        // Logged out means back at MainActivity, with item 1's account, password and address all
        // empty (so their concatenation is empty), both modes off and the login email field blank.
        MainActivity login = AppFlow.follow(w, MainActivity.class);
        Item item1 = new ItemDAO(w).get(1);
        assertEquals("", item1.getaccount() + item1.getPassword() + item1.getAddress());
        assertFalse(CloudParameter.usermode || CloudParameter.Dealermode);
        assertEquals("", text(login, R.id.loginemail));
    }

    /** Taps the meter's row; Waterside opens on discovery and its first read chain runs. */
    private static Waterside openMeter(BluetoothScan scan) {
        // Same name as AppFlow.openMeter, so every test here also waits for the first chain to
        // settle.
        Waterside w = AppFlow.openMeter(scan);
        settle(w);
        return w;
    }

    /** Until the read chain ended (loading dialog gone) and the cloud calls of user mode ended. */
    private static void settle(Waterside w) {
        // Three conditions together: the loading dialog is down, logout is visible, and the cloud
        // thread has ended or was never started.
        waitFor(() -> !w.progressDialog.isShowing() && w.logout.getVisibility() == View.VISIBLE
                && (w.thread == null || !w.thread.isAlive()));
    }

    private static int icon(View v) {
        // Icons are compared by the resource id the background drawable was created from.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    private static List<String> dialogMessages() {
        // Collects the messages of every AlertDialog still showing, not just the latest, since one
        // refresh can raise several warnings.
        List<String> messages = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                messages.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
            }
        }
        return messages;
    }
}
