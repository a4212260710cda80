// STAND-IN for the Wi-Fi "middle station" (an ESP module), which can't be had here.
// BLE side: advertises manufacturer id 0xCCBC and takes the Wi-Fi setup commands d0..d3 of
// DESIGN.md "BLE protocol". Its TCP side is StationServer; the state both sides use is here.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Station extends Device {
    /** The one access point in its reach. */
    public volatile String apSsid = "HomeAP";
    public volatile String apPassword = "secret123";
    /** Its IP once on that access point (sent in d4; the app connects to it on port 1830). */
    public volatile String ip = "127.0.0.1";
    /** Whether it is on the Wi-Fi; off, its TCP side accepts nothing. */
    public volatile boolean onWifi = true;
    /** Strength of its Wi-Fi link, sent as "wifirssi" (the app reads a two-digit magnitude). */
    public volatile int wifiRssi = -45;

    /** TCP state. */
    public volatile String email = "";
    public volatile String timezone = "";
    public volatile String timeInterval = "30";
    public volatile String firmware = "1.0.0";
    /** The version an OTA (updatefw) installs. */
    public volatile String otaFirmware = "1.0.1";
    /** Pause between two rounds of broadcast frames. */
    public volatile long streamPeriodMs = 500;

    /** A meter it hears, and how strongly. */
    public static final class Heard {
        public final Meter meter;
        public final int rssi;

        public Heard(Meter meter, int rssi) {
            this.meter = meter;
            this.rssi = rssi;
        }
    }

    /** The meters it reports while broadcast is on. */
    public final List<Heard> heard = new CopyOnWriteArrayList<>();

    // Wi-Fi setup over BLE: the lengths from d0, the bytes from d1/d2 chunks.
    private int ssidLength = -1;
    private int passwordLength = -1;
    private final ByteArrayOutputStream ssid = new ByteArrayOutputStream();
    private final ByteArrayOutputStream password = new ByteArrayOutputStream();

    public Station(String address, String name) {
        super(address, name);
    }

    public void hear(Meter meter, int rssi) {
        heard.add(new Heard(meter, rssi));
    }

    /** The SSID and password put together from the chunks received so far. */
    public synchronized String receivedSsid() {
        return new String(ssid.toByteArray(), StandardCharsets.UTF_8);
    }

    public synchronized String receivedPassword() {
        return new String(password.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    protected byte[] advertisedExtra() {
        // manufacturer specific data: company 0xCCBC (little endian), then 1 if on Wi-Fi
        return new byte[] {4, (byte) 0xff, (byte) 0xbc, (byte) 0xcc, (byte) (onWifi ? 1 : 0)};
    }

    @Override
    protected synchronized void connected(DeviceGatt link) {
        ssidLength = -1;
        passwordLength = -1;
        ssid.reset();
        password.reset();
    }

    @Override
    protected synchronized void answer(DeviceGatt link, byte[] c) {
        int code = c[1] & 0xff;
        switch (code) {
            case 0xd0: // lengths of SSID and password
                if ((c[3] & 0xff) < 2 || c.length < 7) {
                    return;
                }
                ssidLength = c[4] & 0xff;
                passwordLength = c[5] & 0xff;
                ssid.reset();
                password.reset();
                link.send(c);
                break;
            case 0xd1: // a chunk of the SSID
                take(c, ssid, ssidLength);
                link.send(c);
                break;
            case 0xd2: // a chunk of the password
                take(c, password, passwordLength);
                link.send(c);
                break;
            case 0xd3: // connect to the Wi-Fi
                if (receivedSsid().equals(apSsid) && receivedPassword().equals(apPassword)) {
                    onWifi = true;
                    link.send(reply(0xd4, ip.getBytes(StandardCharsets.US_ASCII)));
                    link.drop();
                } else {
                    link.send(reply(0xd5, new byte[0]));
                }
                break;
            default:
                // unknown command: no answer
        }
    }

    /**
     * Appends a chunk: byte 3 is its length, the data starts at byte 4 and ends before the
     * checksum (15 bytes in a 20-byte frame); no more is taken than the d0 length still leaves.
     */
    private static void take(byte[] c, ByteArrayOutputStream into, int total) {
        int n = Math.min(c[3] & 0xff, c.length - 5);
        if (total >= 0) {
            n = Math.min(n, total - into.size());
        }
        if (n > 0) {
            into.write(c, 4, n);
        }
    }
}
