/*
 * Tests the app's middle station screens against a Station served by StationServer: setting up the
 * station's Wi-Fi over BLE, the settings commands and the device map over TCP, and how
 * ESPsocketcmd reads replies. Each test resets AppFlow, starts the server, takes the station from
 * Devices, clears the IP address and the isbtconnect flag, loads the write templates and puts the
 * phone on HomeAP; tearDown then stops the server. The helpers chain: toStation() opens
 * middlestation from Waterside, connect() types a password and lets the scan time run, toSetting()
 * follows to middlestationsetting, and toMap() goes on to middlestationmap.
 */
package src.filter.iwater;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static src.filter.iwater.AppFlow.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.Devices;
import standin.Meter;
import standin.Station;
import standin.StationServer;

/** The middle station: Wi-Fi setup over BLE, its settings and its device map over TCP. */
@RunWith(RobolectricTestRunner.class)
public class StationTest {
    /**
     * Write templates loaded before each test; after a failed setup the four globals must still
     * equal them.
     */
    static final String[] TEMPLATES = {"5ad001020a1affffffffffffffffffffffffff",
            "5ad1010affffffffffffffffffffffffffffff", "5ad2010fffffffffffffffffffffffffffffff",
            "5ad301020001ffffffffffffffffffffffffff"};
    Station station;

    @Before
    public void setUp() throws Exception {
        AppFlow.reset();
        StationServer.start();
        station = Devices.station();
        // An empty IP means no station has been set up yet; a successful setup sets it to
        // 127.0.0.1.
        CloudParameter.ipaddress = "";
        // isbtconnect starts false; one test sets it true to cover a link to the module that is
        // already up.
        CloudParameter.isbtconnect = false;
        CloudParameter.writemidssidpwdlen = TEMPLATES[0];
        CloudParameter.writemidssid = TEMPLATES[1];
        CloudParameter.writemidpwd = TEMPLATES[2];
        CloudParameter.writespcntwifi = TEMPLATES[3];
        phoneOn("HomeAP");
    }

    /** Ends the map's broadcast stream, so no reader thread outlives its test. */
    @After
    public void tearDown() {
        StationServer.stop();
    }

    static void phoneOn(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        ((ShadowWifiInfo) Shadow.extract(info)).setSSID(ssid);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // The SSID given here is the network the station receives from the app in the tests below.
        shadowOf(wifi).setConnectionInfo(info);
        // Wi-Fi is enabled here; the wifi-off test turns it off after setUp.
        wifi.setWifiEnabled(true);
    }

    static middlestation openStation(Waterside water) {
        touch(water.findViewById(R.id.menu_middle));
        return AppFlow.follow(water, middlestation.class);
    }

    /** Engineer code, the meter from the scan, Waterside's drawer item: middlestation. */
    static middlestation toStation() {
        return openStation(openMeter(engineer()));
    }

    /** Types the password and taps Connect; the scan runs its 10 s, then the BLE exchange. */
    static void connect(middlestation page, String password) {
        ((EditText) page.findViewById(R.id.stationpwd)).setText(password);
        page.findViewById(R.id.gosetting).performClick();
        // Advances the clock by the 10 s scan so its timer fires, then idles again to run anything
        // it posted.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    static middlestationsetting toSetting() {
        middlestation page = toStation();
        connect(page, "secret123");
        return AppFlow.follow(page, middlestationsetting.class);
    }

    static middlestationmap toMap() {
        middlestationsetting setting = toSetting();
        setting.findViewById(R.id.stationmap).performClick();
        return AppFlow.follow(setting, middlestationmap.class);
    }

    static int wifiIcon(middlestationmap map) {
        return shadowOf(((ImageView) map.findViewById(R.id.wifistrength)).getDrawable()).getCreatedFromResId();
    }

    /** Draws the map (the rings sort the meters into bands) and reads the list: "name rssi". */
    static List<String> rows(middlestationmap map) {
        // Idling after the draw lets the list take the rows the drawing sorted.
        map.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper();
        RecyclerView list = map.findViewById(R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tv_lb_rank)).getText() + " "
                    + ((TextView) row.findViewById(R.id.item)).getText());
        }
        return rows;
    }

    @Test
    public void wifiSetupGivesStationTheApAndOpensSettings() {
        middlestation page = toStation();
        connect(page, "secret123");
        assertEquals("HomeAP", station.receivedSsid());
        assertEquals("secret123", station.receivedPassword());
        assertEquals("127.0.0.1", CloudParameter.ipaddress);
        middlestationsetting setting = AppFlow.follow(page, middlestationsetting.class);
        // Back: BLE to the meter again and Waterside; next time the stored password sets the
        // station up again at once.
        setting.findViewById(R.id.stationback).performClick();
        Waterside water = AppFlow.follow(setting, Waterside.class);
        // Leaving the settings reconnects BLE to the meter, not to the station.
        assertEquals(Devices.METER_ADDRESS, CloudParameter.mgattcld.getDevice().getAddress());
        // The phone moves to OfficeAP, and the station is told that this is the network to join.
        phoneOn(station.apSsid = "OfficeAP");
        page = openStation(water);
        assertEquals("secret123", text(page, R.id.stationpwd));
        // Nothing opens at once: the stored password waits for the 10 s scan before it is sent.
        assertNull(shadowOf(page).getNextStartedActivity());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("OfficeAP", station.receivedSsid());
        assertEquals("secret123", station.receivedPassword());
        AppFlow.follow(page, middlestationsetting.class);
    }

    @Test
    public void twentyCharacterSsidAndPasswordArriveWhole() {
        // Twenty one-byte characters each, checked to arrive with nothing cut.
        arriveWhole("ABCDEFGHIJKLMNOPQRST", "abcdefghij0123456789");
    }

    @Test
    public void chineseSsidAndPasswordArriveWhole() {
        arriveWhole("我家的無線網路", "水表密碼1234"); // 21 and 16 bytes in UTF-8: two packets each
    }

    /** The phone on this network, the password typed: the station gets both whole and connects. */
    void arriveWhole(String ssid, String password) {
        station.apSsid = ssid;
        station.apPassword = password;
        phoneOn(ssid);
        // The station joins only when the password matches its apPassword, so the IP shows that
        // both arrived intact.
        connect(toStation(), password);
        assertEquals(ssid, station.receivedSsid());
        assertEquals(password, station.receivedPassword());
        assertEquals("127.0.0.1", CloudParameter.ipaddress);
    }

    /** The screen made anew (say, turned) with wifi off while the link to the module is up. */
    @Test
    public void connectWithLinkUpAndWifiOffSendsNothing() {
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        middlestation page = toStation();
        // Set after the screen opens, as if the link were already up from before the screen was
        // made anew.
        CloudParameter.isbtconnect = true;
        connect(page, "secret123");
        // An empty SSID at the station shows that no setup packet was sent.
        assertEquals("", station.receivedSsid());
    }

    @Test
    public void emptyPasswordSendsNothingWrongOneShowsErrconnectRetrySendsAll() {
        // A 25-character SSID, longer than the twenty-character case above.
        station.apSsid = "Riverside_Lab_Guest_5G_02";
        station.apPassword = "Kettle#2024x";
        phoneOn(station.apSsid);
        middlestation page = toStation();
        // An empty password starts no exchange, and the phone stays linked to the meter.
        connect(page, "");
        assertEquals(Devices.METER_ADDRESS, CloudParameter.mgattcld.getDevice().getAddress());

        // A wrong password does reach the station, which then fails to join.
        connect(page, "Kettle#2023x");
        assertEquals("Kettle#2023x", station.receivedPassword());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.errconnect), shadowOf(dialog).getTitle().toString());
        // The failure must leave the write templates as they were, so the retry builds its packets
        // from the same templates.
        assertArrayEquals(TEMPLATES, new String[]{CloudParameter.writemidssidpwdlen,
                CloudParameter.writemidssid, CloudParameter.writemidpwd, CloudParameter.writespcntwifi});
        assertEquals("", CloudParameter.ipaddress);
        assertNull(shadowOf(page).getNextStartedActivity());

        // The station kept the link: the retry sends over it, the whole SSID and password.
        connect(page, "Kettle#2024x");
        assertEquals(station.apSsid, station.receivedSsid());
        assertEquals(station.apPassword, station.receivedPassword());
        AppFlow.follow(page, middlestationsetting.class);
    }

    static void tap(Activity a, int button, String res) {
        a.findViewById(button).performClick();
        // The reply view must contain the JSON start {"res":"<res>; its full text serves as the
        // failure message.
        assertTrue(text(a, R.id.stationreply), text(a, R.id.stationreply).contains("{\"res\":\"" + res));
    }

    @Test
    public void settingsCommandsReachStationAndShowReply() throws Exception {
        // The email command's reply echoes this address.
        CloudParameter.emailcld = "eng@example.com";
        middlestationsetting setting = toSetting();
        assertEquals("Station IP: 127.0.0.1", text(setting, R.id.stationip));
        tap(setting, R.id.stationemail, "eng@example.com");
        // The zone command sends the JVM's default time zone ID, which the station keeps.
        tap(setting, R.id.stationzone, TimeZone.getDefault().getID());
        assertEquals(TimeZone.getDefault().getID(), station.timezone);
        // 30 is the station's interval before the set command below changes it to 15.
        tap(setting, R.id.stationreadtime, "30");
        ((EditText) setting.findViewById(R.id.stationinterval)).setText("15");
        tap(setting, R.id.stationsettime, "15");
        assertEquals("15", station.timeInterval);
        // Firmware is read before and after the OTA command, going from 1.0.0 to 1.0.1.
        tap(setting, R.id.stationfw, "1.0.0");
        tap(setting, R.id.stationota, "endUpdatefw");
        tap(setting, R.id.stationfw, "1.0.1");
        tap(setting, R.id.stationreboot, "reboot");
        // After the reboot the station leaves Wi-Fi, and waitFor holds the test until the station
        // reports that it has.
        waitFor(() -> !station.onWifi);
    }

    @Test
    public void mapShowsHeardMeterAndBackTurnsBroadcastOff() throws Exception {
        middlestationmap map = toMap();
        // The icon changes once the station's data arrive; M1 at -55 is the one meter the station
        // hears by default.
        waitFor(() -> wifiIcon(map) == R.mipmap.stationset_ic_a_wifi_2);
        assertEquals(Arrays.asList("M1 -55"), rows(map));
        // Back turns the station's broadcast off and returns to the settings screen.
        map.findViewById(R.id.middleback).performClick();
        AppFlow.follow(map, middlestationsetting.class);
    }

    @Test
    public void mapSortsMetersIntoBandsAndIconFollowsWifiRssi() throws Exception {
        // Removes the default meter so that only the four below are heard.
        station.heard.clear();
        // Heard weakest last: the bands, not the order heard, give the list's order.
        station.hear(new Meter("AA:BB:CC:DD:EE:11", "S48"), -48);
        station.hear(new Meter("AA:BB:CC:DD:EE:12", "M64"), -64);
        station.hear(new Meter("AA:BB:CC:DD:EE:13", "W79"), -79);
        // The meter at -80 is received, so btrsslist holds four entries, yet it gets no row in the
        // list.
        station.hear(new Meter("AA:BB:CC:DD:EE:14", "X80"), -80);
        // The station's own Wi-Fi signal: -35 gives icon 3, and -55 gives icon 1 further down.
        station.wifiRssi = -35;
        middlestationmap map = toMap();
        waitFor(() -> CloudParameter.btrsslist.size() == 4 && wifiIcon(map) == R.mipmap.stationset_ic_a_wifi_3);
        assertEquals(Arrays.asList("S48 -48", "M64 -64", "W79 -79"), rows(map));
        station.wifiRssi = -55;
        waitFor(() -> wifiIcon(map) == R.mipmap.stationset_ic_a_wifi_1);
    }

    @Test
    public void mapShowsMeterNamedInChinese() throws Exception {
        station.heard.clear();
        // A name of twelve UTF-8 bytes must come through the map's stream intact.
        station.hear(new Meter("AA:BB:CC:DD:EE:21", "廚房水表"), -50);
        middlestationmap map = toMap();
        waitFor(() -> CloudParameter.btrsslist.size() == 1);
        assertEquals(Arrays.asList("廚房水表 -50"), rows(map));
    }

    /** The map connects in the background: the failure dialog comes once the connect fails. */
    static AlertDialog connectFail(middlestationmap map) {
        // String.valueOf turns a missing message into text, so the comparison cannot throw.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && map.getString(R.string.Connectfail)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void mapOpensAtOnceWhileStationIsSlowToTakeTheConnection() throws Exception {
        middlestationsetting setting = toSetting();
        List<Socket> queued = new ArrayList<>();
        middlestationmap map;
        // Backlog 1 and no accept(): once the queue is full, a further connect cannot complete.
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            try { // fills its queue of connections not yet taken: the next one waits
                while (true) {
                    queued.add(new Socket());
                    // Each connect gets 300 ms; the first to time out shows that the queue is
                    // full.
                    queued.get(queued.size() - 1).connect(busy.getLocalSocketAddress(), 300);
                }
            } catch (SocketTimeoutException full) {
                // From here on, ESPsocketcmd connects to the busy socket.
                ESPsocketcmd.serverPort = busy.getLocalPort();
            }
            long start = System.currentTimeMillis();
            setting.findViewById(R.id.stationmap).performClick();
            map = AppFlow.follow(setting, middlestationmap.class);
            // Opening the map must not wait on the connect; 5 s bounds it.
            assertTrue("the map waited for the connect", System.currentTimeMillis() - start < 5000);
        } finally {
            // Restores the port and frees the queued sockets even if the map fails to open.
            ESPsocketcmd.serverPort = StationServer.PORT;
            for (Socket s : queued) {
                s.close();
            }
        }
        // The busy socket is closed by now, and the map's background connect still ends in the
        // failure dialog.
        connectFail(map);
    }

    @Test
    public void unreachableStationOffersReconnectToMeter() {
        middlestationsetting setting = toSetting();
        // With no server, the map's connect to the station fails.
        StationServer.stop();
        setting.findViewById(R.id.stationmap).performClick();
        middlestationmap map = AppFlow.follow(setting, middlestationmap.class);
        AlertDialog dialog = connectFail(map);
        // The neutral button goes back to Waterside and reconnects BLE to the meter.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppFlow.follow(map, Waterside.class);
        assertEquals(Devices.METER_ADDRESS, CloudParameter.mgattcld.getDevice().getAddress());
    }

    /** A reply is read whole as UTF-8; no reply, or a silent station, gives "", not the last one. */
    @Test
    public void socketCommandReplyIsWholeOrEmptyNeverStale() throws Exception {
        CloudParameter.ipaddress = "127.0.0.1";
        CloudParameter.emailcld = "josé@example.com";
        ESPsocketcmd cmd = new ESPsocketcmd();
        // The é takes two bytes in UTF-8 and must come back whole; trim drops the reply's trailing
        // whitespace.
        assertEquals("{\"res\":\"josé@example.com\"}", cmd.set_email().trim());
        station.onWifi = false; // it ends the connection without a reply
        // The earlier reply must not come back here.
        assertEquals("", cmd.read_time());
        // A server that never accepts or writes: read_time must give up and return "".
        try (ServerSocket silent = new ServerSocket(0)) {
            ESPsocketcmd.serverPort = silent.getLocalPort();
            String[] reply = {null};
            // Run on its own thread so that a hang fails the assertion after 30 s instead of
            // stalling the test.
            Thread t = new Thread(() -> reply[0] = cmd.read_time());
            t.start();
            t.join(30000);
            assertEquals("", reply[0]);
        } finally {
            ESPsocketcmd.serverPort = StationServer.PORT;
        }
    }

    @Test
    public void socketServiceBroadcastsThreeTimesToManifestReceiver() {
        ShadowLog.clear();
        // One start command; the log line counted below is how each delivery to the manifest
        // receiver shows.
        Robolectric.buildService(ESPsocketcmd.class).create().startCommand(0, 1);
        // Idling delivers the broadcasts queued on the main looper.
        ShadowLooper.idleMainLooper();
        assertEquals(3, ShadowLog.getLogsForTag("ed").stream()
                .filter(l -> l.msg.equals("receiver@@@@@@@@@@@=1000")).count());
    }
}
