/*
 * Drives each cloud job end to end under Robolectric. A test reaches the screen through AppFlow's
 * user-like steps, acts on it, then polls with waitFor until the screen's background thread and
 * the main looper have produced the expected dialog, view state or CloudServer record. setUp
 * clears the statics that outlive a test, and joinCloudThreads waits for the threads a test
 * started. Failures are made in three ways: noNetwork removes the active network, CloudServer.stop
 * gives no reply at all, and CloudServer.fail breaks one named request.
 */
package src.filter.iwater;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static src.filter.iwater.AppFlow.*;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.CloudServer;

/** The cloud jobs, each from its screen through DeviceTranscation and the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * The member whose lookup replies with full limits; several tests and the readings queries
     * share this address.
     */
    static final String ALICE = "alice@example.com";
    /**
     * Threads alive when the test began; joinCloudThreads only joins threads missing from this
     * set.
     */
    private Set<Thread> before;

    @Before
    public void setUp() throws Exception {
        // Taken before any screen starts, so threads that were already running are left out of the
        // join.
        before = Thread.getAllStackTraces().keySet();
        AppFlow.reset();
        // AppFlow.reset clears only the boolean fields and preimeter, so the string fields a
        // member lookup fills are blanked here; the wrong-password test relies on namecld starting
        // empty.
        CloudParameter.namecld = CloudParameter.phonecld = CloudParameter.addresscld = CloudParameter.suppliercld = "";
    }

    /** The screens' cloud threads end within their test, so none writes into the next one. */
    @After
    public void joinCloudThreads() throws InterruptedException {
        // Each join waits at most 10 s and returns silently if the thread is still alive, so this
        // step waits but never fails a test.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.isDaemon() && !before.contains(t)) t.join(10000);
        }
    }

    // 1. Forgot password

    @Test
    public void forgotMailsTheMember() {
        Forgot forgot = forgot();
        send(forgot, "bob@example.com");
        // Polls until the send-text message is the latest alert and the loading dialog is down, so
        // the request has finished before the mails are read.
        waitFor(() -> forgot.getString(R.string.sendtext).equals(lastMessage()) && !forgot.progressDialog.isShowing());
        // The first mail's header names the address typed, which shows the request carried it.
        assertTrue(CloudServer.mails().get(0).startsWith("To: bob@example.com\n"));
    }

    @Test
    public void forgotShowsServerMsgForUnknownOrEmptyEmail() {
        Forgot forgot = forgot();
        send(forgot, "nobody@example.com");
        waitFor(() -> "unknown email".equals(lastMessage()));
        send(forgot, "");
        waitFor(() -> "missing field: email".equals(lastMessage()));
        // Neither the unknown nor the empty address produces a mail.
        assertTrue(CloudServer.mails().isEmpty());
    }

    @Test
    public void forgotWithoutNetworkShowsConnectFailAndSendsNothing() {
        Forgot forgot = forgot();
        // Without a network the error appears after a single idle of the main looper, with no
        // waitFor needed.
        noNetwork();
        send(forgot, "bob@example.com");
        ShadowLooper.idleMainLooper();
        assertEquals(forgot.getString(R.string.Error), lastMessage());
        // The error dialog's neutral button carries the Connectfail text.
        assertEquals(forgot.getString(R.string.Connectfail),
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // lastRequest gives null because no forget_password request reached the server.
        assertNull(CloudServer.lastRequest("forget_password"));
    }

    @Test
    public void forgotWithServerDownDropsTheLoadingDialog() {
        Forgot forgot = forgot();
        // With the server stopped the request gets no reply; the test passes only once the screen
        // dismisses its loading dialog anyway.
        CloudServer.stop();
        send(forgot, "bob@example.com");
        // progressDialog is checked for null first, because polling can start before the dialog
        // exists.
        waitFor(() -> forgot.progressDialog != null && !forgot.progressDialog.isShowing());
    }

    // 2. Member lookup

    @Test
    public void lookupWithLimitsTrueGivesFullMenuAndStoresTheMember() {
        Waterside w = waterside(ALICE, "alice123");
        // menu7 becomes visible only once the lookup reply is handled, so it marks the point where
        // the menu has been set.
        waitFor(() -> w.findViewById(R.id.menu7).getVisibility() == View.VISIBLE);
        for (int id : new int[] {R.id.menu1, R.id.menu3, R.id.menu4, R.id.menu_middle, R.id.menu5}) {
            assertEquals(View.VISIBLE, w.findViewById(id).getVisibility());
        }
        // menu2 and menu6 stay hidden even with full limits.
        assertEquals(View.GONE, w.findViewById(R.id.menu2).getVisibility());
        assertEquals(View.GONE, w.findViewById(R.id.menu6).getVisibility());
        // The six stored member fields are joined with | so one comparison checks them all and
        // shows every mismatch at once.
        assertEquals("Alice Chen|0912-345-678|12 River Road, Taipei|Clearwater Supply|Kitchen Filter|AA:BB:CC:DD:EE:01",
                String.join("|", CloudParameter.namecld, CloudParameter.phonecld, CloudParameter.addresscld,
                        CloudParameter.suppliercld, CloudParameter.mache_namecld, CloudParameter.mache_maccld));
    }

    @Test
    public void lookupWithLimitsFalseLeavesOnlyLogout() {
        // This member's lookup replies with limits false.
        Waterside w = waterside("bob@example.com", "bob456");
        waitFor(() -> w.findViewById(R.id.menu7).getVisibility() == View.VISIBLE);
        // Every drawer entry except menu7 is hidden.
        for (int id : new int[] {R.id.menu1, R.id.menu2, R.id.menu3, R.id.menu4, R.id.menu_middle, R.id.menu5, R.id.menu6}) {
            assertEquals(View.GONE, w.findViewById(id).getVisibility());
        }
    }

    @Test
    public void lookupWithWrongPasswordShowsServerMsg() {
        Waterside w = waterside(ALICE, "wrong");
        // The server's message is shown, menu7 stays hidden, and namecld keeps the empty value
        // from setUp, so nothing about the member is stored.
        waitFor(() -> "wrong password".equals(lastMessage()));
        assertEquals(View.GONE, w.findViewById(R.id.menu7).getVisibility());
        assertEquals("", CloudParameter.namecld);
    }

    // 3. Upload after the date read

    @Test
    public void uploadStoresTheReading() {
        // Seconds, the unit add_time is stored in; taken before the flow starts, so the upload's
        // stamp must fall between this and the check.
        long before = System.currentTimeMillis() / 1000;
        waterside(ALICE, "alice123");
        // The upload follows the date read, so the test polls until one reading exists.
        waitFor(() -> CloudServer.readings(ALICE).size() == 1);
        CloudServer.Reading r = CloudServer.readings(ALICE).get(0);
        // Total, remaining and unit, as the meter reports them in the read chain.
        assertEquals("1000|600|liter", r.total_water + "|" + r.water + "|" + r.water_units);
        assertTrue(r.add_time >= before && r.add_time <= System.currentTimeMillis() / 1000);
    }

    @Test
    public void uploadWithoutNetworkShowsConnectFailAndStoresNothing() {
        noNetwork();
        // waterside still returns offline because the date it waits for comes from the meter, not
        // the cloud.
        Waterside w = waterside(ALICE, "alice123");
        assertEquals(w.getString(R.string.Error), lastMessage());
        assertTrue(CloudServer.readings(ALICE).isEmpty());
    }

    // 4. Records

    @Test
    public void recordsFromDrawerNewestFirst() throws Exception {
        // Two older readings set at noon of their days, one of them in gallons; with the upload
        // from the flow the member has three.
        CloudServer.addReading(ALICE, "1000", "700", "gallon", noon("2024/05/01"));
        CloudServer.addReading(ALICE, "1000", "300", "liter", noon("2024/06/01"));
        Waterside w = waterside(ALICE, "alice123");
        waitFor(() -> CloudServer.readings(ALICE).size() == 3);
        touch(w.findViewById(R.id.menu4));
        Recordlist records = fetched(AppFlow.follow(w, Recordlist.class));
        // Each amount cell is the number followed by three spaces and the unit string.
        String liter = "   " + w.getString(R.string.liter), gallon = "   " + w.getString(R.string.gallon);
        // Today's date is formatted from the uploaded reading's own add_time (seconds times 1000
        // for Date), so the test holds even if the day changes during the run.
        String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date(CloudServer.readings(ALICE).get(2).add_time * 1000));
        // Newest first: the upload, then June, then May; the gallon row keeps its own unit.
        assertArrayEquals(new String[] {
                today + "|1000" + liter + "|600" + liter,
                "2024/06/01|1000" + liter + "|300" + liter,
                "2024/05/01|1000" + gallon + "|700" + gallon}, rows(records));
        // With no 999999 values the header reads remaining.
        assertEquals(w.getString(R.string.remaining), ((TextView) records.findViewById(R.id.remaining)).getText().toString());
    }

    @Test
    public void records999999SwitchHeaderToConsumption() throws Exception {
        CloudParameter.emailcld = "carol@example.com";
        CloudServer.addReading("carol@example.com", "999999", "999999", "liter", noon("2024/05/01"));
        // Recordlist is started directly with emailcld set, which skips login; a single reading of
        // 999999 turns the header to consumption.
        Recordlist records = fetched(Robolectric.buildActivity(Recordlist.class).setup().get());
        assertEquals(1, rows(records).length);
        assertEquals(records.getString(R.string.consumption), ((TextView) records.findViewById(R.id.remaining)).getText().toString());
    }

    @Test
    public void recordsShowNoRowsForEmptyHistoryAndTheDialogWithoutNetwork() throws Exception {
        CloudParameter.emailcld = "carol@example.com";
        // An empty history still makes the get_raw_records call and lists no rows.
        assertEquals(0, rows(fetched(Robolectric.buildActivity(Recordlist.class).setup().get())).length);
        assertNotNull(CloudServer.lastRequest("get_raw_records"));

        // reset clears the logged requests, so the null check below sees only what the offline
        // screen sent.
        CloudServer.reset();
        noNetwork();
        Recordlist offline = Robolectric.buildActivity(Recordlist.class).setup().get();
        assertEquals(offline.getString(R.string.Error), lastMessage());
        // Offline, not even the count request, which comes before the records request, is made.
        assertNull(CloudServer.lastRequest("get_raw_records_count"));
    }

    @Test
    public void recordsDropTheDialogAndAddNoRowsWhenCountOrRecordsFail() throws Exception {
        // Three failure paths, each on a fresh screen and each through fetched, which also asserts
        // the loading dialog is down.
        CloudParameter.emailcld = "nobody@example.com"; // the count reply has no data
        assertEquals(0, rows(fetched(Robolectric.buildActivity(Recordlist.class).setup().get())).length);
        CloudParameter.emailcld = ALICE;
        CloudServer.addReading(ALICE, "1000", "700", "liter", noon("2024/05/01"));
        CloudServer.fail("get_raw_records"); // a count of 1, then no records
        assertEquals(0, rows(fetched(Robolectric.buildActivity(Recordlist.class).setup().get())).length);
        CloudServer.stop(); // no reply at all
        // No row check here; the screen only has to end its thread and drop the dialog when
        // nothing answers.
        fetched(Robolectric.buildActivity(Recordlist.class).setup().get());
    }

    // 5. Information

    @Test
    public void informationShowsTheMemberTheLookupStored() {
        // Information shows the fields the lookup stored; each label is a string resource followed
        // by the value.
        Waterside w = waterside(ALICE, "alice123");
        waitFor(() -> w.findViewById(R.id.menu7).getVisibility() == View.VISIBLE);
        touch(w.findViewById(R.id.menu1));
        Information info = AppFlow.follow(w, Information.class);
        assertEquals(info.getString(R.string.info_name) + "Alice Chen", info.infoname.getText().toString());
        assertEquals(info.getString(R.string.info_supplier) + "Clearwater Supply", info.infosupplier.getText().toString());
        assertEquals(info.getString(R.string.info_machine) + "Kitchen Filter", info.infomachine.getText().toString());
        assertEquals(info.getString(R.string.info_email) + ALICE, info.infoemail.getText().toString());
    }

    // helpers

    private static Forgot forgot() {
        // From the login screen through the forgot link to the Forgot screen.
        MainActivity login = AppFlow.start();
        login.findViewById(R.id.forgotlink).performClick();
        return AppFlow.follow(login, Forgot.class);
    }

    private static void send(Forgot forgot, String email) {
        ((EditText) forgot.findViewById(R.id.forgotemail)).setText(email);
        // The send layout is the tap target.
        forgot.findViewById(R.id.sendlayout).performClick();
    }

    /** Login, scan, tap the meter: Waterside in user mode, its read chain done (up to the date). */
    private static Waterside waterside(String email, String password) {
        Waterside w = openMeter(login(email, password));
        // The read chain counts as done once the date view shows the date the meter reports.
        waitFor(() -> "2024/05/17".equals(w.date.getText().toString()));
        return w;
    }

    /** Waits for the screen's fetch thread, then lets the main looper show what it posted. */
    private static Recordlist fetched(Recordlist records) throws InterruptedException {
        // join returns silently on timeout, so the assertion after it is what fails a hung fetch.
        records.thread.join(10000);
        assertFalse("records fetch still running", records.thread.isAlive());
        // Runs what the thread posted to the main looper, such as filling the list and dismissing
        // the dialog.
        ShadowLooper.idleMainLooper();
        assertFalse("progress dialog still up", records.progressDialog.isShowing());
        return records;
    }

    private static String[] rows(Recordlist records) {
        ListView list = records.findViewById(R.id.recordlistview);
        // Asks the adapter for one view per position, so every row is read whether or not the list
        // has laid it out.
        String[] rows = new String[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Date, total and remaining cells joined with |, in the form the records tests expect.
            rows[i] = String.join("|", ((TextView) row.findViewById(R.id.lasttime)).getText(),
                    ((TextView) row.findViewById(R.id.lastwater)).getText(),
                    ((TextView) row.findViewById(R.id.remain_water)).getText());
        }
        return rows;
    }

    private static long noon(String day) throws Exception {
        // Seconds at 12:00 local time: for 2024/05/01, local midnight plus 43200, so formatting it
        // back with the same pattern gives the same day.
        return new SimpleDateFormat("yyyy/MM/dd").parse(day).getTime() / 1000 + 12 * 3600;
    }

    private static void noNetwork() {
        // A null active network is what the screens' connectivity check sees as being offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private static String lastMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The message of the latest alert dialog, or null if none has been created.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }
}
