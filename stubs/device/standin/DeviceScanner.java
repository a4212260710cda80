// STAND-IN for the phone's LE scanner hearing the BLE devices (water meter, Wi-Fi middle
// station), which can't be had here. A Robolectric shadow of BluetoothLeScanner: as on a phone,
// an empty filter list means no filtering (Robolectric's own shadow then reports nothing).
// Register with shadows=standin.DeviceScanner; Devices.advertise() supplies the advertisements.
package standin;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@Implements(BluetoothLeScanner.class)
public class DeviceScanner extends ShadowBluetoothLeScanner {
    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters == null || filters.isEmpty() ? null : filters, settings, callback);
    }
}
