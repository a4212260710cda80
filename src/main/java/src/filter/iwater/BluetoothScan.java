/*
 * Scans, lists and connects in one pass: onResume starts an LE scan, and each result is added on
 * the UI thread to three lists that share one index. A tap stops the scan and saves the address.
 * It then registers a receiver for ACTION_GATT_SERVICES_DISCOVERED, shows a wait dialog and asks
 * BluetoothLeService to connect. When the broadcast arrives, the receiver closes the dialog,
 * unregisters itself and starts Waterside. isregistered keeps each registerReceiver matched with
 * exactly one unregisterReceiver, whether the receiver or onDestroy does it.
 */
package src.filter.iwater;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the BLE devices found by a scan, each once. A tap connects BluetoothLeService to the device
 * and opens Waterside once its services are discovered. The mode (usermode) is left as it is.
 */
public class BluetoothScan extends AppCompatActivity {
    TextView scantitle;
    ListView scanlist;
    /**
     * devicelist, addresslist and namelist each grow only in onScanResult, together, so a list
     * position picks the same device in all three; devicelist is the one the adapter shows.
     */
    ArrayList<String> devicelist = new ArrayList<String>();
    ArrayList<String> addresslist = new ArrayList<String>();
    ArrayList<String> namelist = new ArrayList<String>();
    ArrayAdapter<String> listadapter;
    BluetoothLeScanner mLEScanner;
    /**
     * Set on the first tap and cleared by the receiver or onDestroy, so a second tap while
     * connecting does not register the receiver twice.
     */
    boolean isregistered = false;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetoothscan);
        scantitle = (TextView) findViewById(R.id.scantitle);
        scanlist = (ListView) findViewById(R.id.scanlist);
        scantitle.setTextSize(CloudParameter.SetTextSize("text",
                (int) (Commomparms.screen_width * 0.03), (int) (Commomparms.screen_hight * 0.03)));

        listadapter = new ArrayAdapter<String>(this, R.layout.bluetoothscanitem, devicelist);
        scanlist.setAdapter(listadapter);
        scanlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                stopscan();
                String address = addresslist.get(position);

                ItemDAO itemDAO = new ItemDAO(getApplicationContext());
                // The chosen address is kept in stored record 1 and in preimeter, which
                // DeviceInformation shows as the MAC.
                Item item1 = itemDAO.get(1);
                item1.setAddress(address);
                ItemDAO.updata(item1);
                CloudParameter.preimeter = address;
                // The advertised name; user mode's member lookup in Waterside replaces it.
                CloudParameter.mache_namecld = namelist.get(position);

                if (!isregistered) {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
                    registerReceiver(mGattUpdateReceiver, filter);
                    isregistered = true;
                }
                // The indeterminate dialog stays up until the services-discovered broadcast
                // reaches the receiver below.
                progressDialog = ProgressDialog.show(BluetoothScan.this, getString(R.string.wait), getString(R.string.cnt), true);
                CloudParameter.mBluetoothLeService.connect(address);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched again on each resume, because stopscan clears the field.
        mLEScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        mLEScanner.startScan(mScanCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning stops whenever the screen leaves the foreground, including when Waterside opens
        // over it.
        stopscan();
    }

    @Override
    protected void onDestroy() {
        if (isregistered) {
            unregisterReceiver(mGattUpdateReceiver);
            isregistered = false;
        }
        super.onDestroy();
    }

    /**
     * The null check makes a repeat call do nothing, as when a tap has already stopped the scan
     * and onPause follows.
     */
    void stopscan() {
        if (mLEScanner != null) {
            mLEScanner.stopScan(mScanCallback);
            mLEScanner = null;
        }
    }

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // The lists and the adapter are changed only on the UI thread, so the ListView never
            // sees a list changed under it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String address = result.getDevice().getAddress();
                    // A device is reported many times during a scan; its address keeps it to one
                    // row.
                    if (addresslist.contains(address)) {
                        return;
                    }
                    String name = null;
                    // The advertised name is preferred; the device's own name is the fallback, and
                    // a SecurityException from it is only logged, leaving name null.
                    if (result.getScanRecord() != null) {
                        name = result.getScanRecord().getDeviceName();
                    }
                    if (name == null) {
                        try {
                            name = result.getDevice().getName();
                        } catch (SecurityException e) {
                            Log.e("ed", "getName=" + e);
                        }
                    }
                    // namelist keeps "" for an unnamed device, while its row shows the scan_noname
                    // text; choosing such a device makes mache_namecld "".
                    namelist.add(name == null ? "" : name);
                    if (name == null) {
                        name = getString(R.string.scan_noname);
                    }
                    addresslist.add(address);
                    devicelist.add(name + "\n" + address);
                    listadapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan is only logged, and the list keeps what it has.
            Log.e("ed", "Scan Failed, Error Code: " + errorCode);
        }
    };

    /**
     * Services discovered (BluetoothLeService has switched notifications on by then): Waterside
     * opens and starts its read chain.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Null only if no tap has happened, since the dialog is created on tap.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Unregistered before Waterside starts, so later notifications are Waterside's.
                unregisterReceiver(mGattUpdateReceiver);
                // Cleared so onDestroy does not unregister the receiver a second time.
                isregistered = false;
                Intent intentw = new Intent();
                intentw.setClass(BluetoothScan.this, Waterside.class);
                // BluetoothScan is not finished, so it stays under Waterside.
                startActivity(intentw);
            }
        }
    };
}
