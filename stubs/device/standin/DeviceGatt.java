// STAND-IN for the radio link between the phone and the BLE devices (water meter, Wi-Fi
// middle station), which can't be had here. A Robolectric shadow of BluetoothGatt: connectGatt
// reaches the Device registered at that address (Devices), which offers service fff0 with fff1
// (notify, with its 0x2902 descriptor) and fff2 (write). Writes on fff2 go to the device; its
// answers come back as notifications on fff1. Register with shadows=standin.DeviceGatt.
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class DeviceGatt extends ShadowBluetoothGatt {
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    @RealObject private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyCharacteristic;
    /** The device at the other end, once a connection was started. */
    private Device device;
    /** Its 0x2902 descriptor on fff1 says notify: set per connection, as for an unbonded device. */
    private boolean notifying;

    /** Called by ShadowBluetoothDevice.connectGatt on the new gatt: the connection starts. */
    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        if (callback != null && device == null) {
            open();
        }
    }

    /** Reconnect of an existing gatt. */
    @Implementation
    @Override
    protected boolean connect() {
        if (isClosed() || getGattCallback() == null) {
            return false;
        }
        open();
        return true;
    }

    /**
     * Nothing answers at an unknown address, so then the connection never completes. Otherwise
     * the device's services become discoverable and the connection is reported from the main
     * looper, as a real stack reports it later and not inside connectGatt.
     */
    private void open() {
        final String address = gatt.getDevice().getAddress();
        final Device d = Devices.find(address);
        if (d == null) {
            return;
        }
        if (device == null) {
            BluetoothGattService service =
                    new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(notifyCharacteristic);
            service.addCharacteristic(write);
            addDiscoverableService(service);
            allowCharacteristicNotification(notifyCharacteristic);
        }
        device = d;
        Devices.track(this);
        post(() -> {
            if (!isClosed() && !isConnected()) {
                notifying = false;
                d.connected(this);
                notifyConnection(address);
            }
        });
    }

    /**
     * Descriptor writes (the SDK 33 form comes here too). Writing ENABLE_NOTIFICATION_VALUE to
     * fff1's 0x2902 lets the device notify; the parent then reports onDescriptorWrite.
     */
    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (!isConnected() || isClosed()) {
            return false;
        }
        if (CCCD.equals(descriptor.getUuid()) && descriptor.getCharacteristic() == notifyCharacteristic) {
            byte[] v = descriptor.getValue();
            notifying = v != null && v.length > 0 && (v[0] & 0x03) != 0;
        }
        return super.writeDescriptor(descriptor);
    }

    /**
     * Every characteristic write ends here: the old writeCharacteristic(c) and the SDK 33
     * writeCharacteristic(c, value, type) both call it. The parent reports onCharacteristicWrite;
     * a write on fff2 then goes to the device.
     */
    @Override
    public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!isConnected() || isClosed()) {
            return false;
        }
        byte[] value = characteristic.getValue();
        value = value == null ? null : value.clone();
        if (!super.writeIncomingCharacteristic(characteristic)) {
            return false;
        }
        if (device != null && value != null && WRITE.equals(characteristic.getUuid())) {
            device.written(this, value);
        }
        return true;
    }

    /**
     * The device notifies {@code value} on fff1 (delivered from the main looper). Nothing goes
     * out while the app has not switched notifications on in the 0x2902 descriptor.
     */
    void send(byte[] value) {
        final byte[] v = value.clone();
        post(() -> {
            if (!isConnected() || isClosed() || !notifying) {
                return;
            }
            notifyCharacteristic.setValue(v);
            // SDK 33+ form, as the SDK 35 stack calls it; its default calls the old
            // onCharacteristicChanged(gatt, characteristic), so an override of either gets it.
            getGattCallback().onCharacteristicChanged(gatt, notifyCharacteristic, v.clone());
        });
    }

    /**
     * The app ends the link. A phone's stack reports it later (from the main looper here), and
     * not at all once the app has closed the gatt by then.
     */
    @Implementation
    @Override
    protected void disconnect() {
        post(() -> {
            if (!isClosed()) {
                dropNow();
            }
        });
    }

    /** The device ends the link (delivered from the main looper, after what it sent before). */
    void drop() {
        post(this::dropNow);
    }

    /** The link is lost now: onConnectionStateChange(gatt, GATT_SUCCESS, STATE_DISCONNECTED). */
    void dropNow() {
        if (isConnected()) {
            notifyDisconnection(gatt.getDevice().getAddress());
        }
    }

    String address() {
        return gatt.getDevice().getAddress();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
