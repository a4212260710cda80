/*
 * Checks the hex, checksum and text-size helpers of CloudParameter and ESPsocketcmd on fixed
 * inputs, with no device or network involved.
 */
package src.filter.iwater;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The helpers the BLE and TCP protocols rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolHelpersTest {

    @Test
    public void cloudParameterHexRoundTripIsLowerCase() {
        // Upper-case input parses; CloudParameter.bytesToHex then gives lower case, while
        // ESPsocketcmd.bytesToHex below gives upper case.
        byte[] bytes = CloudParameter.hexStringToByteArray("5AD40AFF");
        assertArrayEquals(new byte[]{0x5a, (byte) 0xd4, 0x0a, (byte) 0xff}, bytes);
        assertEquals("5ad40aff", CloudParameter.bytesToHex(bytes));
        assertEquals("4d31", CloudParameter.asciiToHex("M1"));
        // No zero padding here: 10 gives "a", and "01f4" reads back as 0x1f4 = 500.
        assertEquals("a", CloudParameter.decimal2hex(10));
        assertEquals(500, CloudParameter.hex2decimal("01f4"));
    }

    @Test
    public void checksumIsXorOfTheBytes() {
        // 0x5a ^ 0xc1 = 0x9b, then ^ 0x01 = 0x9a; two equal bytes cancel, and the result still
        // keeps two digits, "00".
        assertEquals("9a", CloudParameter.getchecksum("5ac101"));
        assertEquals("00", CloudParameter.getchecksum("5a5a"));
    }

    @Test
    public void setTextSizeAveragesAndScalesToSp() {
        float density = android.content.res.Resources.getSystem().getDisplayMetrics().scaledDensity;
        // Expected value: (30 + 50) / 2 = 40 px, divided by the scaled density to give sp.
        assertEquals((30 + 50) / 2f / density, CloudParameter.SetTextSize("text", 30, 50), 0.01);
    }

    @Test
    public void espSocketHexAndChecksum() {
        assertEquals("0AFF", ESPsocketcmd.bytesToHex(new byte[]{0x0a, (byte) 0xff}));
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff}, ESPsocketcmd.hexStringToByteArray("0aff"));
        assertEquals("0200", ESPsocketcmd.getchk("abcd", new byte[]{0x01, 0x03}));
    }

    @Test
    public void findValueInReply() {
        ESPsocketcmd cmd = new ESPsocketcmd();
        assertEquals("a@b", cmd.findvalueinString("email", "{\"email\":\"a@b\"}"));
        // Trailing spaces after the JSON do not reach the value.
        assertEquals("setupBroadcastOff", cmd.findvalueinString("res", "{\"res\":\"setupBroadcastOff\"}  "));
    }
}
