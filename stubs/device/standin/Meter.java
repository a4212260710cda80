// STAND-IN for the water meter (a BLE filter/consumption meter), which can't be had here.
// It keeps the meter's state and answers the c0..c9 commands of DESIGN.md "BLE protocol" from it.
package standin;

import java.nio.charset.StandardCharsets;

public class Meter extends Device {
    /** Filter capacity (0x000F423F makes it a consumption meter). */
    public volatile long capacity = 1000;
    /** Water used since the last reset (c7; the app's writwater carries 0). */
    public volatile long used = 400;
    /** Unit code; last 3 hex digits 2ee 0fa 238 5f6 14a 041 mean liter, anything else gallon. */
    public volatile long unitCode = 0x2ee;
    /** Battery reading (>= 500 full, >= 445 half, lower is low). */
    public volatile int battery = 520;
    /** Registration and make dates, 8 digits yyyyMMdd, sent as the 4 bytes those digits spell. */
    public volatile String regDate = "20240517";
    public volatile String makeDate = "20240301";

    public Meter(String address, String name) {
        super(address, name);
    }

    /** Water flows through the meter. */
    public void draw(long amount) {
        used += amount;
    }

    @Override
    protected byte[] advertisedExtra() {
        return new byte[] {3, 0x03, (byte) 0xf0, (byte) 0xff}; // complete list of 16-bit UUIDs: fff0
    }

    @Override
    protected void answer(DeviceGatt link, byte[] c) {
        int code = c[1] & 0xff;
        switch (code) {
            case 0xc0: // readdev
            case 0xc8: // endreadengeerdev
                link.send(reply(code, uint(0, 4)));
                break;
            case 0xc1: // readwaterdev
                link.send(reply(code, uint(capacity, 4)));
                break;
            case 0xc2: // readtotalwaterdev
                link.send(reply(code, uint(used, 4)));
                break;
            case 0xc3: // readunitdev
                link.send(reply(code, uint(unitCode, 4)));
                break;
            case 0xc4: // readpwrdev
                link.send(reply(code, uint(battery, 2)));
                break;
            case 0xc5: // readregdaydev
                link.send(reply(code, hex(regDate)));
                break;
            case 0xc6: // readmakedaydev
                link.send(reply(code, hex(makeDate)));
                break;
            case 0xc7: // writwater: the water used is reset to the 4-byte value it carries (0)
                used = (c[3] & 0xff) == 4 && c.length >= 9
                        ? ((c[4] & 0xffL) << 24) | ((c[5] & 0xff) << 16) | ((c[6] & 0xff) << 8) | (c[7] & 0xff)
                        : 0;
                link.send(reply(code, uint(used, 4)));
                break;
            case 0xc9: { // writedev: name length at byte 3, name from byte 4
                int length = c[3] & 0xff;
                if (length == 0 || 4 + length > c.length - 1) {
                    return;
                }
                name = new String(c, 4, length, StandardCharsets.UTF_8);
                link.send(c);
                break;
            }
            default:
                // unknown command: no answer
        }
    }
}
