// STAND-IN for a BLE peripheral of the system (the water meter, the Wi-Fi middle station).
// The real hardware can't be had here; this is the part both stand-ins share: an address, an
// advertisement, and the command frame of DESIGN.md "BLE protocol" (5a, code, 01, length,
// payload, ff padding, then a checksum byte = XOR of all bytes before it).
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public abstract class Device {
    /** Bytes before the checksum in a normal 20-byte frame. */
    static final int FRAME = 19;

    public final String address;
    /** Name it advertises (and, for the meter, the name a c9 command changes). */
    public volatile String name;
    /** Strength at which the phone hears its advertisement. */
    public volatile int rssi = -50;

    protected Device(String address, String name) {
        this.address = address;
        this.name = name;
    }

    /** A central connected over {@code link}: a new session starts. */
    protected void connected(DeviceGatt link) {
    }

    /** Answers one command that passed the checksum check; {@code command[1]} is the code. */
    protected abstract void answer(DeviceGatt link, byte[] command);

    /** Manufacturer-specific data or service list this device adds to its advertisement. */
    protected abstract byte[] advertisedExtra();

    /** A write on the write characteristic (fff2). A bad frame or checksum gets no answer. */
    final void written(DeviceGatt link, byte[] command) {
        if (command == null || command.length < 5 || (command[0] & 0xff) != 0x5a) {
            return;
        }
        if (xor(command, command.length - 1) != command[command.length - 1]) {
            return;
        }
        answer(link, command.clone());
    }

    /** The raw advertising data: flags, complete local name, then {@link #advertisedExtra()}. */
    byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06); // LE general discoverable, BR/EDR not supported
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        out.write(n.length + 1);
        out.write(0x09);
        out.write(n, 0, n.length);
        byte[] extra = advertisedExtra();
        out.write(extra, 0, extra.length);
        return out.toByteArray();
    }

    /**
     * A reply frame: 5a, code, 01, payload length, payload, ff up to 19 bytes, checksum. A payload
     * of more than 15 bytes makes the frame longer (the checksum still closes it).
     */
    static byte[] reply(int code, byte[] payload) {
        byte[] frame = new byte[Math.max(FRAME, 4 + payload.length) + 1];
        Arrays.fill(frame, (byte) 0xff);
        frame[0] = 0x5a;
        frame[1] = (byte) code;
        frame[2] = 0x01;
        frame[3] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        frame[frame.length - 1] = xor(frame, frame.length - 1);
        return frame;
    }

    static byte xor(byte[] b, int count) {
        byte x = 0;
        for (int i = 0; i < count; i++) {
            x ^= b[i];
        }
        return x;
    }

    static byte[] uint(long value, int bytes) {
        byte[] b = new byte[bytes];
        for (int i = bytes - 1; i >= 0; i--) {
            b[i] = (byte) value;
            value >>>= 8;
        }
        return b;
    }

    static byte[] hex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }
}
