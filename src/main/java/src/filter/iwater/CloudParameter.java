package src.filter.iwater;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

/**
 * State shared by every screen and service, and the hex helpers of the BLE protocol.
 * Strings start as "" so that callers may compare them with equals without a null check.
 */
public class CloudParameter {

    /********** member and machine, from the cloud or the meter **********/
    public static String emailcld = "";
    public static String namecld = "";
    public static String phonecld = "";
    public static String addresscld = "";
    public static String suppliercld = "";
    public static String limitscld = "";
    public static String mache_namecld = "";
    public static String mache_maccld = "";
    /** Push token (MyFirebaseInstanceIdService keeps the latest one here). */
    public static String imeicld = "";
    /** Address of the meter last chosen in BluetoothScan. */
    public static String preimeter = "";

    /********** readings of the meter **********/
    /** Filter capacity as decimal text. */
    public static String totalwatercld = "";
    /** Capacity minus water used, as decimal text. */
    public static String remainwater = "";
    /** "liter" or "gallon". */
    public static String waterunitscld = "";
    /** Remaining water in percent of the capacity. */
    public static float remainw = 0f;
    /** Height of the water in the wave view, 0 (empty) to 1 (full). */
    public static float waterheightcld = 0f;
    /** Battery reading (>= 500 full, >= 445 half). */
    public static int powersave = 0;

    /********** record list range, as decimal text **********/
    public static String count_start = "";
    public static String count_end = "";

    /********** middle station **********/
    /** IP the station reported after joining the Wi-Fi network. */
    public static String ipaddress = "";
    /** Wi-Fi password given to the station. */
    public static String mstapassword = "";
    public static String zoneid = "";
    public static String time_interval = "";
    public static int wifirssi = 0;
    public static int btrssi = 0;
    /** Device names the station reports, and their rssi at the same index. */
    public static ArrayList<String> btlist = new ArrayList<String>();
    public static ArrayList<String> btrsslist = new ArrayList<String>();
    public static String[] btArray = new String[0];
    public static String[] btrssArray = new String[0];

    /********** modes **********/
    public static boolean usermode = false;
    public static boolean Dealermode = false;
    public static boolean midstation = false;
    public static boolean firepush = false;
    public static boolean isbtconnect = false;

    /********** which reply the next notification is (set before a command is sent) **********/
    public static boolean isreaddev = false;
    public static boolean isreadwaterdev = false;
    public static boolean isreadtotalwaterdev = false;
    public static boolean isreadunitdev = false;
    public static boolean isreadpwrdev = false;
    public static boolean isreadregdaydev = false;
    public static boolean isreadmakedaydev = false;
    public static boolean iswritewater = false;
    public static boolean isendreadengeerdev = false;
    public static boolean iswritedev = false;
    public static boolean iswritssidpwdlendev = false;
    public static boolean iswritssid = false;
    public static boolean iswritpwd = false;
    public static boolean iswritespcntwifi = false;

    /********** BLE **********/
    public static BluetoothLeService mBluetoothLeService;
    public static BluetoothGatt mgattcld;
    /** The characteristic of the last notification; its value is the reply. */
    public static BluetoothGattCharacteristic characteristiccld;
    public static UUID serviceuuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /** Notifies the replies. */
    public static UUID reguuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /** Takes the commands. */
    public static UUID commonuuid = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    /*
     * Commands: 19 bytes as 38 hex digits, 5a, the code, 01, the payload length, the payload, ff
     * padding. BluetoothLeService appends the checksum when it sends one.
     */
    public static String readdev = "5ac00100ffffffffffffffffffffffffffffff";
    public static String readwaterdev = "5ac10100ffffffffffffffffffffffffffffff";
    public static String readtotalwaterdev = "5ac20100ffffffffffffffffffffffffffffff";
    public static String readunitdev = "5ac30100ffffffffffffffffffffffffffffff";
    public static String readpwrdev = "5ac40100ffffffffffffffffffffffffffffff";
    public static String readregdaydev = "5ac50100ffffffffffffffffffffffffffffff";
    public static String readmakedaydev = "5ac60100ffffffffffffffffffffffffffffff";
    /** Sets the water used to the 4-byte value, 0. */
    public static String writwater = "5ac7010400000000ffffffffffffffffffffff";
    public static String endreadengeerdev = "5ac80100ffffffffffffffffffffffffffffff";
    /** Waterside puts the name length at characters 6-7 and the name from character 8. */
    public static String writedev = "5ac90100ffffffffffffffffffffffffffffff";
    /** Station: SSID length and password length, at characters 8-9 and 10-11. */
    public static String writemidssidpwdlen = "5ad001020a1affffffffffffffffffffffffff";
    /** Station: a chunk of the SSID, its length at characters 6-7. */
    public static String writemidssid = "5ad1010affffffffffffffffffffffffffffff";
    /** Station: a chunk of the password, its length at characters 6-7. */
    public static String writemidpwd = "5ad2010fffffffffffffffffffffffffffffff";
    /** Station: join the Wi-Fi network. */
    public static String writespcntwifi = "5ad301020001ffffffffffffffffffffffffff";

    /**
     * Text size in sp for a size given in pixels: the mean of w and h, divided by the scaled
     * density. type names what the size is for; every caller passes "text".
     */
    public static float SetTextSize(String type, int w, int h) {
        return (w + h) / 2f / Resources.getSystem().getDisplayMetrics().scaledDensity;
    }

    /**
     * True when the system reports a connected network.
     */
    public static boolean isInternetWorking(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Two lower-case hex digits a byte.
     */
    public static String bytesToHex(byte[] bytes) {
        return ESPsocketcmd.bytesToHex(bytes).toLowerCase();
    }

    /**
     * Hex digits (either case) to bytes, two digits a byte.
     */
    public static byte[] hexStringToByteArray(String s) {
        return ESPsocketcmd.hexStringToByteArray(s);
    }

    /**
     * The text as UTF-8 bytes, two lower-case hex digits a byte, so an ASCII name gives two digits
     * a character and the length in bytes is half the result's length.
     */
    public static String asciiToHex(String text) {
        return bytesToHex(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Lower-case hex of a number, without padding: 10 gives "a", 0 gives "0". Callers pad.
     */
    public static String decimal2hex(int d) {
        return Integer.toHexString(d);
    }

    /**
     * Value of hex digits (either case); "01f4" gives 500.
     */
    public static int hex2decimal(String s) {
        return Integer.parseInt(s, 16);
    }

    /**
     * Checksum of a command: the XOR of its bytes, as two lower-case hex digits.
     */
    public static String getchecksum(String hex) {
        int sum = 0;
        for (byte b : hexStringToByteArray(hex)) {
            sum ^= b & 0xff;
        }
        String out = Integer.toHexString(sum);
        return out.length() < 2 ? "0" + out : out;
    }
}
