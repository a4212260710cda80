// STAND-IN for the devices around the phone (the water meter and the Wi-Fi middle station),
// which can't be had here: the ones in BLE range by address, their advertisements, and their links.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class Devices {
    public static final String METER_ADDRESS = "AA:BB:CC:DD:EE:01";
    public static final String STATION_ADDRESS = "AA:BB:CC:DD:EE:02";

    private static final Map<String, Device> inRange = new LinkedHashMap<>();
    private static final List<DeviceGatt> links = new ArrayList<>();
    private static Meter meter;
    private static Station station;

    static {
        reset();
    }

    private Devices() {
    }

    /**
     * Back to the defaults: meter "M1" at AA:BB:CC:DD:EE:01 and station "Station" at
     * AA:BB:CC:DD:EE:02 in range, the station hearing the meter at -55, no links.
     */
    public static synchronized void reset() {
        inRange.clear();
        links.clear();
        meter = new Meter(METER_ADDRESS, "M1");
        station = new Station(STATION_ADDRESS, "Station");
        station.hear(meter, -55);
        add(meter);
        add(station);
    }

    public static synchronized Meter meter() {
        return meter;
    }

    public static synchronized Station station() {
        return station;
    }

    /** Brings a device into BLE range (replacing one at the same address). */
    public static synchronized void add(Device device) {
        inRange.put(device.address.toUpperCase(), device);
    }

    /** Takes a device out of range; its links drop. */
    public static void remove(String address) {
        synchronized (Devices.class) {
            inRange.remove(address.toUpperCase());
        }
        dropLink(address);
    }

    public static synchronized Device find(String address) {
        return address == null ? null : inRange.get(address.toUpperCase());
    }

    /**
     * Every device in range advertises once: the phone's Bluetooth is switched on and each
     * advertisement is given to the default adapter's LE scanner, which reports it to every scan
     * started later and, here, to the scans already running.
     */
    public static void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        List<Device> devices;
        synchronized (Devices.class) {
            devices = new ArrayList<>(inRange.values());
        }
        for (Device d : devices) {
            BluetoothDevice device = adapter.getRemoteDevice(d.address);
            ((ShadowBluetoothDevice) Shadow.extract(device)).setName(d.name);
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(d.advertisement()),
                    d.rssi, SystemClock.elapsedRealtimeNanos());
            scanner.addScanResult(result);
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
                if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter f : filters) {
            if (f.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The link to the device at {@code address} is lost (out of range, switched off): each
     * connected gatt's callback gets onConnectionStateChange(gatt, GATT_SUCCESS,
     * STATE_DISCONNECTED) now. Idle the main looper for what the app does with it.
     */
    public static void dropLink(String address) {
        List<DeviceGatt> now;
        synchronized (Devices.class) {
            now = new ArrayList<>(links);
        }
        for (DeviceGatt link : now) {
            if (link.address().equalsIgnoreCase(address)) {
                link.dropNow();
            }
        }
    }

    static synchronized void track(DeviceGatt link) {
        links.removeIf(DeviceGatt::isClosed);
        if (!links.contains(link)) {
            links.add(link);
        }
    }
}
