// STAND-IN for the TCP side of the Wi-Fi "middle station" (an ESP module), which can't be
// had here. Listens on 127.0.0.1:1830 (ESPsocketcmd.serverPort), reads one JSON command per
// connection (sent with no terminator) and answers {"res":"..."} from the Station's state;
// {"broadcast":"on"} instead streams a frame per meter it hears until the client goes away or
// broadcast is turned off. Every reply is padded with spaces to a multiple of 4 bytes, since the
// app reads 4 bytes at a time.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public final class StationServer {
    /** The app's ESPsocketcmd.serverPort. */
    public static final int PORT = 1830;

    private static ServerSocket server;
    private static final List<Socket> streams = new CopyOnWriteArrayList<>();

    private StationServer() {
    }

    /**
     * Starts listening unless already listening. Each Robolectric sandbox has its own copy of this
     * class: when the port is held by another sandbox's copy, that copy is asked to hand it over
     * (stand-in-only request {"standin":"handover"}), so the last started one serves.
     */
    public static synchronized void start() {
        if (server != null && !server.isClosed()) {
            return;
        }
        for (int attempt = 0; ; attempt++) {
            ServerSocket s = null;
            try {
                s = new ServerSocket();
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
            } catch (IOException e) {
                closeQuietly(s);
                if (!(e instanceof BindException) || attempt == 50) {
                    throw new UncheckedIOException("station stand-in can't listen on " + PORT, e);
                }
                askToHandOver();
                pause(20);
                continue;
            }
            server = s;
            final ServerSocket listening = s;
            Thread t = new Thread(() -> acceptAll(listening), "standin-station-tcp");
            t.setDaemon(true);
            t.start();
            return;
        }
    }

    /** Stops listening and ends every broadcast stream. */
    public static synchronized void stop() {
        closeQuietly(server);
        server = null;
        endStreams();
    }

    private static void acceptAll(ServerSocket s) {
        while (!s.isClosed()) {
            try {
                final Socket c = s.accept();
                Thread t = new Thread(() -> serve(c), "standin-station-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed, or a failed accept: the loop condition decides
            }
        }
    }

    private static void serve(Socket c) {
        try {
            Station station = Devices.station();
            String request = readObject(c);
            if (request == null) {
                return;
            }
            JSONObject o;
            try {
                o = new JSONObject(request);
            } catch (JSONException e) {
                o = new JSONObject();
            }
            OutputStream out = c.getOutputStream();
            if ("handover".equals(o.optString("standin"))) {
                stop();
                send(out, res("handover"));
                return;
            }
            if (!station.onWifi) {
                return; // not on the network: the connection just ends
            }
            if (o.has("broadcast")) {
                if ("on".equals(o.optString("broadcast"))) {
                    stream(c, station);
                } else {
                    endStreams();
                    send(out, res("setupBroadcastOff"));
                }
            } else if (o.has("email")) {
                station.email = o.optString("email");
                send(out, res(station.email));
            } else if (o.has("timezone")) {
                station.timezone = o.optString("timezone");
                send(out, res(station.timezone));
            } else if (o.has("updatetime")) {
                String v = o.optString("updatetime");
                if (!v.equals("read")) {
                    station.timeInterval = v;
                }
                send(out, res(station.timeInterval));
            } else if (o.has("espversion")) {
                send(out, res(station.firmware));
            } else if (o.has("updatefw")) {
                station.firmware = station.otaFirmware;
                send(out, res("endUpdatefw"));
            } else if ("off".equals(o.optString("settingwifi"))) {
                // forgets its Wi-Fi and restarts into BLE setup: off the network until d3 succeeds
                send(out, res("reboot"));
                station.onWifi = false;
                endStreams();
            } else {
                send(out, res("unknown"));
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            closeQuietly(c);
        }
    }

    /** Broadcast on: a round of frames, one per meter heard, every streamPeriodMs. */
    private static void stream(Socket c, Station station) throws IOException {
        streams.add(c);
        try {
            OutputStream out = c.getOutputStream();
            while (!c.isClosed() && station.onWifi && station == Devices.station()
                    && !Thread.currentThread().isInterrupted()) {
                for (Station.Heard h : station.heard) {
                    send(out, "{\"devicename\": \"" + h.meter.name + "\",\"rssi\": " + h.rssi
                            + ",\"wifirssi\": " + station.wifiRssi + "}");
                }
                pause(station.streamPeriodMs);
            }
        } finally {
            streams.remove(c);
        }
    }

    private static void endStreams() {
        for (Socket s : streams) {
            closeQuietly(s);
        }
        streams.clear();
    }

    /** Reads one JSON object: up to the brace that closes the first one. Null at end of stream. */
    private static String readObject(Socket c) throws IOException {
        c.setSoTimeout(10000);
        InputStream in = c.getInputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        int ch;
        while ((ch = in.read()) != -1 && b.size() < 65536) {
            if (depth == 0 && ch != '{') {
                continue;
            }
            b.write(ch);
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (ch == '\\') {
                    escaped = true;
                } else if (ch == '"') {
                    inString = false;
                }
            } else if (ch == '"') {
                inString = true;
            } else if (ch == '{') {
                depth++;
            } else if (ch == '}' && --depth == 0) {
                c.setSoTimeout(0);
                return b.toString("UTF-8");
            }
        }
        return null;
    }

    private static String res(String value) {
        return "{\"res\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    /** Writes {@code json} padded with spaces to a multiple of 4 bytes, in one write. */
    private static void send(OutputStream out, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        byte[] padded = new byte[(b.length + 3) / 4 * 4];
        java.util.Arrays.fill(padded, (byte) ' ');
        System.arraycopy(b, 0, padded, 0, b.length);
        out.write(padded);
        out.flush();
    }

    private static void askToHandOver() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 500);
            s.setSoTimeout(1000);
            s.getOutputStream().write("{\"standin\":\"handover\"}".getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().flush();
            while (s.getInputStream().read() != -1) {
                // until the other copy closes the connection
            }
        } catch (IOException e) {
            // nobody there, or not one of these: the bind is retried anyway
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
