package src.filter.iwater;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * The one BLE link of the app, to the meter or to the middle station. MainActivity binds it and
 * keeps it in CloudParameter.mBluetoothLeService; the GATT handle is CloudParameter.mgattcld.
 * Link events and every notification on reguuid are broadcast with the four actions below; a
 * notification's value is left in CloudParameter.characteristiccld for the receivers to read.
 * Commands go to commonuuid, each followed by its checksum byte.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = "BluetoothLeService";

    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";

    /** Client Characteristic Configuration descriptor: writing it switches notifications on. */
    private final static UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();

    /** Set while the descriptor write that discovery starts is under way. */
    private volatile boolean mAnnounceOnDescriptorWrite;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The link outlives the screens that bind and unbind, so it is closed only with the service.
     */
    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e(TAG, "onConnectionStateChange status=" + status + " newState=" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        /**
         * Notifications are switched on before the services are announced, because Waterside
         * sends its first command straight away, without sendnotify. The announcement follows
         * in onDescriptorWrite, or at once when there is nothing to switch on.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.e(TAG, "onServicesDiscovered status=" + status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            // Set before the write: a test double may call onDescriptorWrite before
            // writeDescriptor returns.
            mAnnounceOnDescriptorWrite = true;
            if (!enablenotification(gatt)) {
                mAnnounceOnDescriptorWrite = false;
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }

        /**
         * Notifications are switched on. After discovery that is all, and the services are
         * announced; after sendnotify the first command goes: the one a set flag asks for,
         * readdev when none is set.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.e(TAG, "onDescriptorWrite status=" + status);
            if (!CCCD.equals(descriptor.getUuid())) {
                return;
            }
            if (mAnnounceOnDescriptorWrite) {
                mAnnounceOnDescriptorWrite = false;
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                sendflaggedcommand();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.e(TAG, "onCharacteristicWrite status=" + status);
        }

        /** Android 13 and later deliver the value separately; it is put back on the characteristic. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            characteristic.setValue(value);
            dataAvailable(characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            dataAvailable(characteristic);
        }

        private void dataAvailable(BluetoothGattCharacteristic characteristic) {
            Log.e(TAG, "notification=" + CloudParameter.bytesToHex(characteristic.getValue()));
            CloudParameter.characteristiccld = characteristic;
            broadcastUpdate(ACTION_DATA_AVAILABLE);
        }
    };

    /**
     * Connects to the device at address, dropping any earlier link first. The result comes as
     * ACTION_GATT_CONNECTED, then ACTION_GATT_SERVICES_DISCOVERED.
     */
    public boolean connect(String address) {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        close();
        BluetoothDevice device = manager.getAdapter().getRemoteDevice(address);
        CloudParameter.mgattcld = device.connectGatt(this, false, mGattCallback);
        Log.e(TAG, "connect " + address);
        return CloudParameter.mgattcld != null;
    }

    /**
     * Ends the link; ACTION_GATT_DISCONNECTED follows. The handle stays until close().
     */
    public void disconnect() {
        if (CloudParameter.mgattcld != null) {
            CloudParameter.mgattcld.disconnect();
        }
    }

    /**
     * Frees the GATT handle; nothing more is reported for it.
     */
    public void close() {
        if (CloudParameter.mgattcld != null) {
            CloudParameter.mgattcld.close();
            CloudParameter.mgattcld = null;
        }
    }

    /**
     * Switches on notifications of reguuid (locally and in the device's 0x2902 descriptor). When
     * the descriptor is written, the command the set flag asks for goes out (onDescriptorWrite).
     */
    public void sendnotify() {
        BluetoothGatt gatt = CloudParameter.mgattcld;
        if (gatt == null) {
            Log.e(TAG, "sendnotify: not connected");
            return;
        }
        mAnnounceOnDescriptorWrite = false;
        if (!enablenotification(gatt)) {
            // Nothing to switch on in the device (or the write was refused): the command goes
            // out at once.
            sendflaggedcommand();
        }
    }

    /**
     * Enables notifications of reguuid on the phone and writes ENABLE_NOTIFICATION_VALUE to its
     * 0x2902 descriptor. True when that descriptor write is under way (onDescriptorWrite follows).
     */
    private boolean enablenotification(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(CloudParameter.serviceuuid);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(CloudParameter.reguuid);
        if (characteristic == null) {
            Log.e(TAG, "no reply characteristic");
            return false;
        }
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean written = gatt.writeDescriptor(descriptor);
        if (!written) {
            Log.e(TAG, "descriptor not written");
        }
        return written;
    }

    /**
     * The first command after notifications are on. writedev is sent once: nothing else clears
     * its flag.
     */
    private static void sendflaggedcommand() {
        if (CloudParameter.isreadwaterdev) {
            sendreadwaterdev();
        } else if (CloudParameter.isreadregdaydev) {
            sendcommand(CloudParameter.readregdaydev);
        } else if (CloudParameter.isreadmakedaydev) {
            sendcommand(CloudParameter.readmakedaydev);
        } else if (CloudParameter.iswritedev) {
            CloudParameter.iswritedev = false;
            sendcommand(CloudParameter.writedev);
        } else if (CloudParameter.iswritssidpwdlendev) {
            sendwritessidpwdlendev();
        } else {
            sendcommand(CloudParameter.readdev);
        }
    }

    /**
     * Writes the command and its checksum to commonuuid. False when there is no link or the
     * write was refused.
     */
    private static boolean sendcommand(String command) {
        BluetoothGatt gatt = CloudParameter.mgattcld;
        BluetoothGattService service = gatt == null ? null : gatt.getService(CloudParameter.serviceuuid);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(CloudParameter.commonuuid);
        if (characteristic == null) {
            Log.e(TAG, "send " + command + ": not connected or no command characteristic");
            return false;
        }
        characteristic.setValue(CloudParameter.hexStringToByteArray(command + CloudParameter.getchecksum(command)));
        boolean written = gatt.writeCharacteristic(characteristic);
        Log.e(TAG, "send " + command + " written=" + written);
        return written;
    }

    /** Filter capacity (c1). */
    public static void sendreadwaterdev() {
        sendcommand(CloudParameter.readwaterdev);
    }

    /** Water used (c2). */
    public static void sendreadtotalwaterdev() {
        sendcommand(CloudParameter.readtotalwaterdev);
    }

    /** Unit code (c3). */
    public static void sendreadunitdev() {
        sendcommand(CloudParameter.readunitdev);
    }

    /** Battery (c4). */
    public static void sendreadpwrdev() {
        sendcommand(CloudParameter.readpwrdev);
    }

    /** Resets the water used (c7). */
    public static void sendwritwater() {
        sendcommand(CloudParameter.writwater);
    }

    /** Engineer read (c8). */
    public static void sendendreadengeerdev() {
        sendcommand(CloudParameter.endreadengeerdev);
    }

    /** Station: SSID and password lengths (d0). */
    public static void sendwritessidpwdlendev() {
        sendcommand(CloudParameter.writemidssidpwdlen);
    }

    /** Station: the current SSID chunk (d1). */
    public static void sendwritessiddev() {
        sendcommand(CloudParameter.writemidssid);
    }

    /** Station: the current password chunk (d2). */
    public static void sendwritepwddev() {
        sendcommand(CloudParameter.writemidpwd);
    }

    /** Station: join the Wi-Fi network (d3). */
    public static void sendespcntwifidev() {
        sendcommand(CloudParameter.writespcntwifi);
    }
}
