package src.filter.iwater;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.TimeZone;

/**
 * The middle station once it is on Wi-Fi: its IP, one button per ESPsocketcmd command with the
 * reply shown below, and the way to middlestationmap. The back icon reconnects BLE to the meter
 * (the station setup dropped it) and opens Waterside once its services are discovered.
 */
public class middlestationsetting extends AppCompatActivity {
    ImageView stationback;
    TextView stationtitle, stationip, stationreply;
    EditText stationinterval;
    Button stationemail, stationzone, stationreadtime, stationsettime, stationfw, stationota, stationreboot, stationmap;
    ESPsocketcmd mESPsocketcmd;
    ProgressDialog progressDialog;
    AlertDialog alertDialog;
    boolean isregistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.middlestationsetting);
        // Used as a plain object, as middlestationmap does: each call runs its own socket thread
        // and waits for it.
        mESPsocketcmd = new ESPsocketcmd();
        stationback = (ImageView) findViewById(R.id.stationback);
        stationtitle = (TextView) findViewById(R.id.stationtitle);
        stationip = (TextView) findViewById(R.id.stationip);
        stationreply = (TextView) findViewById(R.id.stationreply);
        stationinterval = (EditText) findViewById(R.id.stationinterval);
        stationemail = (Button) findViewById(R.id.stationemail);
        stationzone = (Button) findViewById(R.id.stationzone);
        stationreadtime = (Button) findViewById(R.id.stationreadtime);
        stationsettime = (Button) findViewById(R.id.stationsettime);
        stationfw = (Button) findViewById(R.id.stationfw);
        stationota = (Button) findViewById(R.id.stationota);
        stationreboot = (Button) findViewById(R.id.stationreboot);
        stationmap = (Button) findViewById(R.id.stationmap);

        float textSize = CloudParameter.SetTextSize("text",
                (int) (Commomparms.screen_width * 0.03), (int) (Commomparms.screen_hight * 0.03));
        TextView[] views = {stationtitle, stationip, stationreply, stationinterval, stationemail, stationzone,
                stationreadtime, stationsettime, stationfw, stationota, stationreboot, stationmap};
        for (TextView view : views) {
            view.setTextSize(textSize);
        }
        stationip.setText(getString(R.string.stationset_ip) + CloudParameter.ipaddress);

        stationemail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendcmd(0);
            }
        });
        stationzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudParameter.zoneid = TimeZone.getDefault().getID();
                sendcmd(1);
            }
        });
        stationreadtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendcmd(2);
            }
        });
        stationsettime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String interval = stationinterval.getText().toString().trim();
                if (interval.length() == 0) {
                    stationreply.setText(R.string.stationset_nointerval);
                    return;
                }
                CloudParameter.time_interval = interval;
                sendcmd(3);
            }
        });
        stationfw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendcmd(4);
            }
        });
        stationota.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendcmd(5);
            }
        });
        stationreboot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendcmd(6);
            }
        });

        stationmap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(middlestationsetting.this, middlestationmap.class);
                startActivity(intent);
            }
        });

        stationback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isregistered) {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
                    filter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
                    filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
                    registerReceiver(mGattUpdateReceiver, filter);
                    isregistered = true;
                }
                progressDialog = ProgressDialog.show(middlestationsetting.this, getString(R.string.wait),
                        getString(R.string.cnt), true);
                CloudParameter.mBluetoothLeService.connect(CloudParameter.preimeter);
            }
        });
    }

    /**
     * The ESPsocketcmd calls wait for their socket thread, so they run here off the UI thread,
     * one at a time behind the progress dialog. The reply is the call's return value.
     */
    void sendcmd(final int cmd) {
        progressDialog = ProgressDialog.show(middlestationsetting.this, getString(R.string.wait),
                getString(R.string.stationset_sending), true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // result is static and kept after a failure, so it is cleared to tell a failed
                // exchange from an old reply.
                ESPsocketcmd.result = "";
                String reply;
                switch (cmd) {
                    case 0: reply = mESPsocketcmd.set_email(); break;
                    case 1: reply = mESPsocketcmd.set_timezone(); break;
                    case 2: reply = mESPsocketcmd.read_time(); break;
                    case 3: reply = mESPsocketcmd.set_time(); break;
                    case 4: reply = mESPsocketcmd.read_fwversion(); break;
                    case 5: reply = mESPsocketcmd.set_ota(); break;
                    default: reply = mESPsocketcmd.reboot(); break;
                }
                final String shown = reply.trim();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (shown.length() == 0) {
                            stationreply.setText(R.string.Connectfail);
                        } else {
                            stationreply.setText(shown);
                        }
                    }
                });
            }
        }).start();
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // As in BluetoothScan: notifications on, then Waterside once the first one came.
                CloudParameter.mBluetoothLeService.sendnotify();
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                unregisterReceiver(mGattUpdateReceiver);
                isregistered = false;
                Intent intentw = new Intent();
                intentw.setClass(middlestationsetting.this, Waterside.class);
                startActivity(intentw);
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(middlestationsetting.this);
                builder.setMessage(R.string.Connectfail);
                builder.setNeutralButton(R.string.enterShow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog = builder.show();
            }
        }
    };

    @Override
    protected void onDestroy() {
        if (isregistered) {
            unregisterReceiver(mGattUpdateReceiver);
            isregistered = false;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // As on the other station screens, the back icon is the way out.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
