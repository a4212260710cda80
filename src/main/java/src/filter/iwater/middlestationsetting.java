/*
 * Sends commands to the middle station and shows each reply as text under the buttons. Every
 * button runs one ESPsocketcmd call and puts the returned string into stationreply, so a new reply
 * replaces the last one. The time zone and time buttons first write their input into
 * CloudParameter, then run the command. Going back starts a BLE connect to
 * CloudParameter.preimeter and waits for the services-discovered broadcast before opening
 * Waterside. The hardware back key is swallowed.
 */
package src.filter.iwater;

import android.content.BroadcastReceiver;
import android.content.Context;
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
 * (the station setup dropped it) and opens Waterside once its services are discovered, as
 * middlestationmap does.
 */
public class middlestationsetting extends AppCompatActivity {
    ImageView stationback;
    TextView stationtitle, stationip, stationreply;
    EditText stationinterval;
    Button stationemail, stationzone, stationreadtime, stationsettime, stationfw, stationota, stationreboot, stationmap;
    ESPsocketcmd mESPsocketcmd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.middlestationsetting);
        // Used as a plain object, as middlestationmap does: each call runs its own socket thread,
        // waits for it and returns the reply.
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
        // The IP comes from CloudParameter as it stands when the screen opens; it is shown once
        // and not refreshed.
        stationip.setText(getString(R.string.stationset_ip) + CloudParameter.ipaddress);

        stationemail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reply is whatever string the call returns, shown as is.
                stationreply.setText(mESPsocketcmd.set_email());
            }
        });
        stationzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The zone goes through CloudParameter.zoneid, so it is written before
                // set_timezone runs; the value is the phone's default zone ID, for example
                // Asia/Taipei.
                CloudParameter.zoneid = TimeZone.getDefault().getID();
                stationreply.setText(mESPsocketcmd.set_timezone());
            }
        });
        stationreadtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stationreply.setText(mESPsocketcmd.read_time());
            }
        });
        stationsettime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field's raw text is stored with no check, so an empty field stores an empty
                // string. It must be stored before set_time, which runs right after.
                CloudParameter.time_interval = stationinterval.getText().toString();
                stationreply.setText(mESPsocketcmd.set_time());
            }
        });
        stationfw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stationreply.setText(mESPsocketcmd.read_fwversion());
            }
        });
        stationota.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stationreply.setText(mESPsocketcmd.set_ota());
            }
        });
        stationreboot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the other buttons, the OTA and reboot replies are only shown; nothing here
                // waits for the station to come back.
                stationreply.setText(mESPsocketcmd.reboot());
            }
        });

        stationmap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The map screen opens on top of this one, and this screen stays underneath.
                intent.setClass(middlestationsetting.this, middlestationmap.class);
                startActivity(intent);
            }
        });

        stationback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The receiver is registered before connect so that a discovery which follows
                // quickly is not missed.
                registerReceiver(mGattUpdateReceiver,
                        new IntentFilter(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED));
                // Connects to the address kept in CloudParameter.preimeter through the service
                // that MainActivity stored there when it bound.
                CloudParameter.mBluetoothLeService.connect(CloudParameter.preimeter);
            }
        });
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistered on the first broadcast, so a later services discovery while another
            // screen is open does not start Waterside again; this screen stays in the stack below
            // Waterside.
            unregisterReceiver(mGattUpdateReceiver);
            Intent intentw = new Intent();
            intentw.setClass(middlestationsetting.this, Waterside.class);
            startActivity(intentw);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // As on the other station screens, the back icon is the way out.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the key, so the system back does nothing here.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
