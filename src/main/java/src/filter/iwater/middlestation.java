/*
 * Reads the SSID of the phone's current Wi-Fi network and a password typed by the user, turns both
 * into hex digits, and splices them into fixed-length packet strings held as statics in
 * CloudParameter, which BluetoothLeService sends to a Bluetooth LE module one packet per reply.
 * onResume (when a password is stored) and the gosetting button build the packets. They then
 * either start sending over an existing link or scan 10 seconds for an advertiser with
 * manufacturer id 0xCCBC and connect to it. Replies reach mGattUpdateReceiver as broadcasts. Each
 * one advances a chain of CloudParameter flags, from the length packet through the SSID chunks and
 * password chunks to the connect packet. The fields ascii, pwdascii, stationhex and editpwdhex are
 * shared between the builders and the receiver, which consumes them chunk by chunk.
 */
package src.filter.iwater;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

//連到Station mode
public class middlestation extends AppCompatActivity{
    String TAG = "middlestation";
    TextView middlepage;       //Connect to AP
    ImageView middleback;      //go back
    TextView stationtext;      //AP ssid
    EditText stationpwd;       //AP password
    TextView gosetting;        //Connect to AP
    FrameLayout middle_title;  //顯示connect to AP
    /**
     * Byte count (UTF-8) of the SSID without its quotes. stationhex is its two-digit hex form as
     * sent in the packets.
     */
    int stationlength = 0;
    /**
     * UTF-8 byte count of the typed password. While the last password chunk is being built it
     * instead holds that chunk's byte count; editpwdhex is its two-digit hex form.
     */
    int editpwdlength = 0;
    String editpwdhex;  //輸入的密碼長度轉16進制
    /**
     * Raw value from WifiInfo.getSSID, still wrapped in double quotes. It is set only in onResume
     * while Wi-Fi is enabled, so it stays null until then.
     */
    String mssid;   //AP ssid
    WifiManager wifi; //檢查是否有連線至AP
    WifiInfo wifiInfo;
    AlertDialog alertDialog;
    ProgressDialog progressDialog;
    String stationhex;  //station 的名子長度轉16進制
    TextView infosec;
    /**
     * Holds the SSID hex digits not yet sent. The receiver strips 30 digits each time an SSID
     * packet has gone out.
     */
    String ascii = "";  //station 的名子 Ascii CODE
    /**
     * Holds the password hex digits not yet sent. The receiver consumes them 30 at a time, just as
     * it does for ascii.
     */
    String pwdascii = "";   //密碼 Ascii CODE
    //DB
    public wifiItem mwifiItem;
    public wifiItemDAO mwifiItemDAO;
    //定ble
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    private BluetoothGatt mGatt;
    private Handler mHandler;
    // 10 秒後停止查找搜索.
    private static final long SCAN_PERIOD = 10000;
    /**
     * Request code passed with the system prompt to turn Bluetooth on.
     */
    private int REQUEST_ENABLE_BT = 1;
    /**
     * Broadcast actions this screen reacts to. The receiver compares against these exact strings,
     * and makeGattUpdateIntentFilter registers all four together.
     */
    private final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    private final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    private final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    private final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    /**
     * devmac and middlemac are both cleared at the start of each scan. Only middlemac is filled
     * in, by mScanCallback.
     */
    String devmac = "";
    String preble_name = "";
    String ble_name = "";
    String middlemac = "";
    static String[] macArray;
    static String[] bleArray;
    ArrayList<String> blelist;
    ArrayList<String> maclist;
    /**
     * Record of the most recent scan result, overwritten by every result mScanCallback receives.
     */
    ScanRecord scanRecord;
    /**
     * Sizes the title bar, back icon and text from the screen dimensions in Commomparms, then
     * wires the back icon and the gosetting button. Nothing is sent or scanned here; that starts
     * in onResume or on a press.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.middlestation);
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Can be null on a device without Bluetooth. The scan paths check for that before using
        // it.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        stationtext = (TextView)findViewById(R.id.stationtext);
        gosetting = (TextView)findViewById(R.id.gosetting);
        stationpwd = (EditText)findViewById(R.id.stationpwd);
        middlepage = (TextView)findViewById(R.id.middlepage);
        middleback = (ImageView)findViewById(R.id.middleback);
        middle_title = (FrameLayout)findViewById(R.id.middle_title);
        // infosec is looked up with the same id as middlepage, so both fields refer to one view.
        infosec = (TextView)findViewById(R.id.middlepage);
        // One size is computed from 3% of screen width and 3% of screen height and applied to
        // every text view that follows.
        float fSize = CloudParameter.SetTextSize("text",(int) (Commomparms.screen_width * 0.03), (int) (Commomparms.screen_hight * 0.03));
        middlepage.setTextSize(fSize);
        stationtext.setTextSize(fSize);
        infosec.setTextSize(fSize);
        gosetting.setTextSize(fSize);
        mwifiItemDAO = new wifiItemDAO(getApplicationContext());

        // The title bar is 9.8% of the screen height, cast down to whole pixels. For example, a
        // 1920 px tall screen gives 188.16, so 188.
        double middle_titleH = Commomparms.screen_hight * 0.098;
        ViewGroup.LayoutParams middle_titleParams = middle_title.getLayoutParams();
        middle_titleParams.height = (int) middle_titleH;
        middle_title.setLayoutParams(middle_titleParams);

        // The back icon is a square whose side is 4.9% of the screen height. For example, 1920 px
        // gives 94.08, so 94 px on each side.
        double middlebackh = Commomparms.screen_hight * 0.049;
        ViewGroup.LayoutParams middlebackParams = middleback.getLayoutParams();
        middlebackParams.height = (int) middlebackh;
        middlebackParams.width = (int) middlebackh;
        middleback.setLayoutParams(middlebackParams);

        // The margins are 3% of width and height, truncated. For example, 1080 × 1920 gives a left
        // margin of 32 and a top margin of 57.
        double LeftMargin = Commomparms.screen_width * 0.03;
        double TopMargin = Commomparms.screen_hight * 0.03;
        // The new margin params are copied from the params set just above, so the 94 × 94 style
        // size carries over. Wrapping them in FrameLayout.LayoutParams is what allows gravity to
        // be set.
        ViewGroup.MarginLayoutParams middlebacklnParams =  new ViewGroup.MarginLayoutParams(middleback.getLayoutParams());
        middlebacklnParams.setMargins((int) LeftMargin, (int) TopMargin, middlebacklnParams.rightMargin, middlebacklnParams.bottomMargin);
        FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(middlebacklnParams);
        layoutParams.gravity= Gravity.START;
        middleback.setLayoutParams(layoutParams);
        // Created on the main thread in onCreate. scanLeDevice posts the delayed scan stop on it.
        mHandler = new Handler();
        // Hides the keyboard first. Without a BLE link it dismisses any progress dialog and goes
        // to Waterside. With a link it re-registers the receiver and asks the service to connect
        // to CloudParameter.preimeter, and the outcome comes back through mGattUpdateReceiver.
        middleback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager)middlestation.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow((middlestation.this.getWindow().getDecorView().getWindowToken()), 0);
                }
                //go back Waterside
                if (CloudParameter.isbtconnect==false) {
                    if(progressDialog!=null) {
                        progressDialog.dismiss();
                    }
                    // Unregistered before leaving, so when onPause runs next it finds the receiver
                    // gone. Its catch then absorbs the IllegalArgumentException.
                    unregisterReceiver(mGattUpdateReceiver);
                    Intent it = new Intent();
                    it.setClass(middlestation.this,Waterside.class);
                    startActivity(it);
                } else {
                    // Register for broadcasts on BluetoothLeService events
                    registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());


                    Log.e("ed","1111111111sCloudParameter.preimeter="+CloudParameter.preimeter);
                    CloudParameter.mBluetoothLeService.connect(CloudParameter.preimeter);
                }
            }
        });
        // There are two paths. With a BLE link up and an SSID read at resume, the packets are
        // rebuilt and sending starts at once. Otherwise the same packets are prepared and the link
        // to the module is made by scanning, which needs wifi on and connected.
        gosetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //bluetooth
                if (CloudParameter.isbtconnect==true && mssid != null && !mssid.equals(WifiManager.UNKNOWN_SSID)) {
                    // Both lengths are computed again, as on the first try: an earlier try
                    // counted stationlength down while it sent the SSID in chunks.
                    stationlength = mssid.substring(1, mssid.length() - 1).getBytes(StandardCharsets.UTF_8).length;
                    ascii = mssid.substring(1, mssid.length() - 1);
                    /***** 將字串轉成ASCII 十六進位*****/
                    ascii = ASCIIToHex(ascii);
                    Log.e("ed", "ascii=" + ascii);

                    /***** station 名子長度 (10 進位轉 16 進位) *****/
                    if (CloudParameter.decimal2hex(stationlength).length() <= 1) {
                        stationhex = "0" + CloudParameter.decimal2hex(stationlength);
                        Log.e("ed", "#####stationhex = " + stationhex);
                    } else {
                        stationhex = CloudParameter.decimal2hex(stationlength);
                    }
                    // Counted in UTF-8 bytes, the same bytes ASCIIToHex encodes, so the length
                    // byte matches the data that follows. For example, abc gives 3, written as 03.
                    editpwdlength = stationpwd.getText().toString().getBytes(StandardCharsets.UTF_8).length;

                    /******輸入的密碼長度(10 進位轉 16 進位) *****/
                    if (CloudParameter.decimal2hex(editpwdlength).length() <= 1) {
                        editpwdhex = "0" + CloudParameter.decimal2hex(editpwdlength);
                        Log.e("ed", "#####editpwdhex = " + editpwdhex);
                    } else {
                        editpwdhex = CloudParameter.decimal2hex(editpwdlength);
                    }

                /***** 寫入此格式給middle station 5ad0, 01, 02, 0a, 1a, checksum
                         stationlength(16) editpwdlength(16)******/
                    CloudParameter.writemidssidpwdlen = CloudParameter.writemidssidpwdlen.substring(0, 8) + stationhex + editpwdhex + CloudParameter.writemidssidpwdlen.substring(12, CloudParameter.writemidssidpwdlen.length());
                    Log.e("ed", "CloudParameter.writemidssidpwdlen=" + CloudParameter.writemidssidpwdlen);
                    // step1

                    CloudParameter.iswritssidpwdlendev = true;

                /*****
                 *  write ssid
                 *  ssid > 30 new writemidssid
                 *****/
                    if (ascii.length() > 30) {
                        // For an SSID over 15 bytes, the first packet carries length 0F and
                        // the first 30 hex digits. The remainder is sent from the receiver as the
                        // module answers.
                        CloudParameter.writemidssid = CloudParameter.writemidssid.substring(0, 6) + "0F" + ascii.substring(0, 30) + CloudParameter.writemidssid.substring(CloudParameter.writemidssid.substring(0, 6).length() + stationhex.length() + ascii.substring(0, 30).length(), CloudParameter.writemidssid.length());
                        Log.e("ed", "CloudParameter.writemidssid=" + CloudParameter.writemidssid);
                    } else {
                        // Header digits 0 to 5, then the length byte, then the data, then whatever
                        // template remains after it. For example, Home gives 5ad101, 04, 486F6D65,
                        // and the tail from index 16.
                        CloudParameter.writemidssid = CloudParameter.writemidssid.substring(0, 6) + stationhex + ascii + CloudParameter.writemidssid.substring(CloudParameter.writemidssid.substring(0, 6).length() + stationhex.length() + ascii.length(), CloudParameter.writemidssid.length());
                    }
                    Log.e("ed", "CloudParameter.writemidssid=" + CloudParameter.writemidssid);

                    /*****
                     * 輸入的密碼 經過 DB
                     *****/
                    if (mwifiItemDAO.get(1) != null) {
                        mwifiItem = mwifiItemDAO.get(1);
                        mwifiItem.setToken(stationpwd.getText().toString());
                        mwifiItemDAO.updata(mwifiItem);
                    } else {
                        Log.e("ed", "have no DB");
                        long id = 0;
                        mwifiItem = new wifiItem(id, stationpwd.getText().toString());
                        mwifiItemDAO.insert(mwifiItem);
                        Log.e("ed", "mwifiItem token inserted");
                    }

                    /********** write password 到 middle station ***********/
                    pwdascii = ASCIIToHex(stationpwd.getText().toString());
                /*****
                 * write pwd
                 * pwd > 30 new writemidpwd
                 *****/
                    if (pwdascii.length() > 30) {
                        // Same chunking as the SSID: the first packet carries the length 0F and
                        // the first 30 digits, and the receiver builds the rest.
                        CloudParameter.writemidpwd = CloudParameter.writemidpwd.substring(0, 6) + "0F" + pwdascii.substring(0, 30) + CloudParameter.writemidpwd.substring(CloudParameter.writemidpwd.substring(0, 6).length() + editpwdhex.length() + pwdascii.substring(0, 30).length(), CloudParameter.writemidpwd.length());
                        Log.e("ed", "CloudParameter.writemidpwd updated");
                    } else {
                        CloudParameter.writemidpwd = CloudParameter.writemidpwd.substring(0, 6) + editpwdhex + pwdascii + CloudParameter.writemidpwd.substring(CloudParameter.writemidpwd.substring(0, 6).length() + editpwdhex.length() + pwdascii.length(), CloudParameter.writemidpwd.length());
                    }
                    Log.e("ed", "CloudParameter.writemidpwd updated");

                    // Shows a blocking dialog. It is dismissed on a d5 reply, when the back icon
                    // is pressed without a link, or when a scan finds nothing.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog = ProgressDialog.show(middlestation.this, "Please Wait~~", "Connecting..", true);
                        }
                    });

                    /*********** BLE 開始送資料 ***********/
                    BluetoothLeService.sendwritessidpwdlendev();
                } else {
                    // Without a live link, a Wi-Fi SSID is required. With Wi-Fi off, the press
                    // only logs.
                    if (wifi.isWifiEnabled()) {
                        Log.e("ed", "---------");
                        //step2
                        Log.e("ed", "#####mssid = " + mssid);
                        // Nothing is built or sent when no SSID was read, or wifi is on but
                        // connected to no network (the system's placeholder name).
                        if (mssid.length() == 0 || mssid.equals(WifiManager.UNKNOWN_SSID)) {
                            //無此mssid
                            Log.e("ed", "未連線wifi");
                        } else {
                            // getSSID returns a UTF-8 name wrapped in double quotes, so two
                            // characters are removed and the UTF-8 bytes of the rest are counted.
                            // Example: "Home" with its quotes gives 4, length byte 04 and data
                            // 486F6D65.
                            stationlength = mssid.substring(1, mssid.length() - 1).getBytes(StandardCharsets.UTF_8).length;
                            Log.e("ed", "#####stationlength = " + stationlength);
                            /***** 將字串轉成ASCII *****/
                            ascii = mssid.substring(1, mssid.length() - 1);

                            /***** 將字串轉成ASCII 十六進位*****/
                            ascii = ASCIIToHex(ascii);
                            Log.e("ed", "#####ascii = " + ascii);

                            /***** station 名子長度 (10 進位轉 16 進位) *****/
                            if (CloudParameter.decimal2hex(stationlength).length() <= 1) {
                                stationhex = "0" + CloudParameter.decimal2hex(stationlength);
                                Log.e("ed", "#####stationhex = " + stationhex);
                            } else {
                                stationhex = CloudParameter.decimal2hex(stationlength);
                            }
                            // With an empty password field nothing is prepared and no scan starts.
                            // This path therefore always needs at least one password character.
                            if (stationpwd.getText().length() == 0) {
                                //無輸入密碼
                                Log.e("ed", "密碼為空");
                            } else {
                                editpwdlength = stationpwd.getText().toString().getBytes(StandardCharsets.UTF_8).length;
                                /******輸入的密碼長度(10 進位轉 16 進位) *****/
                                if (CloudParameter.decimal2hex(editpwdlength).length() <= 1) {
                                    editpwdhex = "0" + CloudParameter.decimal2hex(editpwdlength);
                                    Log.e("ed", "#####editpwdhex = " + editpwdhex);
                                } else {
                                    editpwdhex = CloudParameter.decimal2hex(editpwdlength);
                                    Log.e("ed", "#####editpwdhex = " + editpwdhex);
                                }
                                /***** 寫入此格式給middle station 5ad0, 01, 02, 0a, 1a, checksum
                                         <6>stationlength(16) <5>editpwdlength(16) *****/
                                CloudParameter.writemidssidpwdlen = CloudParameter.writemidssidpwdlen.substring(0, 8) + stationhex + editpwdhex + CloudParameter.writemidssidpwdlen.substring(12, CloudParameter.writemidssidpwdlen.length());
                                Log.e("ed", "CloudParameter.writemidssidpwdlen=" + CloudParameter.writemidssidpwdlen);
                                // Set before the scan. The first reply after the link comes up,
                                // with notifications on, is then taken as the cue to send SSID
                                // data.
                                CloudParameter.iswritssidpwdlendev = true;

                                /*****
                                 * ssid > 30 new
                                 *****/
                                if (ascii.length() > 30) {
                                    CloudParameter.writemidssid = CloudParameter.writemidssid.substring(0, 6) + "0F" + ascii.substring(0, 30) + CloudParameter.writemidssid.substring(CloudParameter.writemidssid.substring(0, 6).length() + stationhex.length() + ascii.substring(0, 30).length(), CloudParameter.writemidssid.length());
                                    Log.e("ed", "CloudParameter.writemidssid=" + CloudParameter.writemidssid);
                                } else {
                                    //正常
                                    CloudParameter.writemidssid = CloudParameter.writemidssid.substring(0, 6) + stationhex + ascii + CloudParameter.writemidssid.substring(CloudParameter.writemidssid.substring(0, 6).length() + stationhex.length() + ascii.length(), CloudParameter.writemidssid.length());
                                }
                                Log.e("ed", "CloudParameter.writemidssid=" + CloudParameter.writemidssid);

                                /*****
                                 * 輸入的密碼 經過 DB
                                 *****/
                                CloudParameter.mstapassword = stationpwd.getText().toString();
                                if (mwifiItemDAO.get(1) != null) {
                                    mwifiItem = mwifiItemDAO.get(1);
                                    mwifiItem.setToken(stationpwd.getText().toString());
                                    mwifiItemDAO.updata(mwifiItem);
                                } else {
                                    Log.e("ed", "have no DB");
                                    long id = 0;
                                    mwifiItem = new wifiItem(id, stationpwd.getText().toString());
                                    mwifiItemDAO.insert(mwifiItem);
                                    Log.e("ed", "mwifiItem token inserted");
                                }

                                /********** write password 到 middle station ***********/
                                pwdascii = ASCIIToHex(stationpwd.getText().toString());
                                Log.e("ed", "pwdascii length=" + pwdascii.length());
                                /*****
                                 * write pwd > 30  new writemidpwd
                                 *****/
                                if (pwdascii.length() > 30) {
                                    CloudParameter.writemidpwd = CloudParameter.writemidpwd.substring(0, 6) + "0F" + pwdascii.substring(0, 30) + CloudParameter.writemidpwd.substring(CloudParameter.writemidpwd.substring(0, 6).length() + editpwdhex.length() + pwdascii.substring(0, 30).length(), CloudParameter.writemidpwd.length());
                                    Log.e("ed", "CloudParameter.writemidpwd updated");
                                } else {
                                    CloudParameter.writemidpwd = CloudParameter.writemidpwd.substring(0, 6) + editpwdhex + pwdascii + CloudParameter.writemidpwd.substring(CloudParameter.writemidpwd.substring(0, 6).length() + editpwdhex.length() + pwdascii.length(), CloudParameter.writemidpwd.length());
                                }
                                Log.e("ed", "CloudParameter.writemidpwd updated");

                                // Any link held by the service is dropped and closed before
                                // scanning. The connect made after the scan then goes to the
                                // address the scan found.
                                CloudParameter.mBluetoothLeService.disconnect();
                                CloudParameter.mBluetoothLeService.close();

                                CloudParameter.Dealermode = false;

                                // Check Bluetooth adapter.
                                if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                                    Log.e("ed", "#############");
                                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                                } else {
                                    Log.e("ed", "aaaaaaaaaaa");
                                    // The LE scanner and settings exist only on API 21 and later,
                                    // which is where scanLeDevice uses them. Low-latency mode
                                    // gives the 10-second window the most results. The empty
                                    // filter list lets every advertisement reach mScanCallback,
                                    // which does its own manufacturer-id check.
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                        mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                                        settings = new ScanSettings.Builder()
                                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                                .build();
                                        filters = new ArrayList<ScanFilter>();
                                    }
                                    Log.e("ed", "bbbbbbbbbb onResume");
                                    // Returns at once. The connect to the found module happens
                                    // when the delayed stop runs SCAN_PERIOD later.
                                    scanLeDevice(true);
                                    Log.e("ed", "cccccccccc onResume");
                                }

                            }

                        }
                    } else {
                        //wifi未開啟
                        Log.e("ed", "wifi 未開啟");
                    }
                }
            }
        });
    }

    /**
     * Used by onResume and the back icon so the receiver hears all four GATT actions.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        return intentFilter;
    }
    /**
     * Runs the send chain. Connect and disconnect update CloudParameter.isbtconnect. Service
     * discovery turns notifications on. Each data notification first checks the reply code in the
     * second byte (d4 carries an IP, d5 a rejection). It then sends the next packet, choosing the
     * step by whichever flag is set in this order: length, SSID, password, Wi-Fi connect.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.e("middlestation", "action~~~~~~~~~="+action);
            if (ACTION_GATT_CONNECTED.equals(action)) {
                Log.e("middlestation", "BluetoothLeService.ACTION_GATT_CONNECTED="+ACTION_GATT_CONNECTED);
                // Only the flag changes here. Sending waits for service discovery and the replies
                // that follow.
                CloudParameter.isbtconnect=true;
            } else if (ACTION_GATT_DISCONNECTED.equals(action)) {

                Log.e("middlestation", "BluetoothLeService.ACTION_GATT_DISCONNECTED="+ACTION_GATT_DISCONNECTED);
                // The service is closed on every disconnect. Once a d4 reply has filled
                // CloudParameter.ipaddress, a disconnect moves the user on to
                // middlestationsetting; before that the screen stays.
                CloudParameter.isbtconnect=false;
                CloudParameter.mBluetoothLeService.close();
                if(CloudParameter.ipaddress.equals("")==false) {
                    unregisterReceiver(mGattUpdateReceiver);
                    Intent it = new Intent();
                    it.setClass(middlestation.this, middlestationsetting.class);
                    startActivity(it);
                }
            } else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                Log.e("middlestation", "BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED="+ACTION_GATT_SERVICES_DISCOVERED);
                Log.e("middlestation","2");
                CloudParameter.isbtconnect=true;
                // Asks the service to turn on notifications. The module's later replies then
                // arrive as ACTION_DATA_AVAILABLE.
                CloudParameter.mBluetoothLeService.sendnotify();

                //step3
                Log.e("middlestation", "############### to send ssid and password to station");

            } else if (ACTION_DATA_AVAILABLE.equals(action)) {
                Log.e("middlestation", "BluetoothLeService.ACTION_DATA_AVAILABLE="+ACTION_DATA_AVAILABLE);
                // Read from the characteristic the service keeps in
                // CloudParameter.characteristiccld. substring(2, 4) below is its second byte, so a
                // value shorter than two bytes makes that substring throw.
                byte[] rfo = CloudParameter.characteristiccld.getValue();
                Log.e("middlestation", "uuuuuuuuuuuuuuu-----Characteristic= "+ CloudParameter.bytesToHex(rfo));
         /*
                 * 取得IP
                  */
                if (CloudParameter.bytesToHex(rfo).substring(2, 4).equals("d4")) {
                    String rfohex = CloudParameter.bytesToHex(rfo);
                    if (rfohex.length() >= 8) {
                        String value = rfohex.substring(6,8);
                        BigInteger bi=new BigInteger(value,16);
                        int len=bi.intValue();
                        Log.e("ed","len="+bi);
                        Log.e("ed","len2="+len);
                        Log.e("ed","len3="+len*2);

                        // The declared length can exceed what was received. Then nothing is
                        // decoded and ipaddress keeps its previous value.
                        if (len * 2 + 8 <= rfohex.length()) {
                            String ipvalue = rfohex.substring(8, len*2+8);
                            ipvalue = HexToASCII(ipvalue);
                            CloudParameter.ipaddress = ipvalue;
                            Log.e("ed","zzzzzzzzzzzzzzz-----CloudParameter.ipaddress= "+CloudParameter.ipaddress);
                        } else {
                            Log.e("ed","ip length exceeds received data");
                        }
                    }
                }
                /*
                 * Not Auth
                 */
                if (CloudParameter.bytesToHex(rfo).substring(2, 4).equals("d5")) {
                    if(progressDialog!=null)
                        progressDialog.dismiss();

                    // Every packet template goes back to its default, so the next try splices into
                    // clean strings rather than into the rejected SSID and password.
                    CloudParameter.writemidssidpwdlen = "5ad001020a1affffffffffffffffffffffffff";
                    CloudParameter.writemidssid = "5ad1010affffffffffffffffffffffffffffff";
                    CloudParameter.writemidpwd = "5ad2010fffffffffffffffffffffffffffffff";
                    CloudParameter.writespcntwifi = "5ad301020001ffffffffffffffffffffffffff";
                    // The builder's result is stored in alertDialog before the user can press
                    // Cancel, so the button's dismiss finds it set.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder popDialog = new AlertDialog.Builder(middlestation.this);
                            popDialog.setTitle(R.string.errconnect);
                            popDialog.setMessage(R.string.errinfo);
                            popDialog.setNeutralButton(R.string.Cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            alertDialog.dismiss();
                                        }

                                    });
                            alertDialog = popDialog.show();
                        }
                    });
                }
                /*******
                 * write ssid password lenth
                 * 5ad0010a<6>1a<5
                 *******/
                if (CloudParameter.iswritssidpwdlendev) {
                    // Cleared before sending, so the reply to this SSID packet lands in the
                    // iswritssid branch below.
                    CloudParameter.iswritssidpwdlendev = false;

                    //to write ssid to module
                    Log.e("ed", "aaaaaaaaaaa-----Characteristic= "+ CloudParameter.bytesToHex(CloudParameter.characteristiccld.getValue()));
                    //initial
                    CloudParameter.iswritssid = true;
                    // Sends writemidssid as built when the button was pressed or on resume: the
                    // whole SSID, or its first 30 digits with length 0F.
                    BluetoothLeService.sendwritessiddev();

                    /******
                     * write ssid to middle station
                     * [5ad101]0a+ssid+caculate0_14
                     ******/
                } else if (CloudParameter.iswritssid == true) {
                    /*******
                     * 更改ssid 內容Ascii 判斷
                     *  ssid >30 new writemidssid
                     ******/
                    if (ascii.length() > 30) {
                        // Each SSID packet carries at most 30 hex digits (15 bytes). The
                        // chunk just sent is dropped here, and the rest goes out in later packets,
                        // one per notification.
                        ascii = ascii.substring(30, ascii.length());
                        Log.e("ed", "#####new ascii = " + ascii);
                        // More than 30 digits still remain after dropping the chunk just sent, so
                        // another full chunk goes out with length 0F. For example, an 80-digit
                        // SSID is sent as 30, 30 and 20 digits: 0F, 0F, then 0A.
                        if (ascii.length() > 30) {
                            CloudParameter.writemidssid = CloudParameter.writemidssid.substring(0, 6) + "0F" + ascii.substring(0, 30) + CloudParameter.writemidssid.substring(CloudParameter.writemidssid.substring(0, 6).length() + stationhex.length() + ascii.substring(0, 30).length(), CloudParameter.writemidssid.length());
                            Log.e("ed", ">30 CloudParameter.writemidssid=" + CloudParameter.writemidssid);
                            CloudParameter.iswritssid = true;
                            Log.e("ed", "write ssid not finish");
                            Log.e("ed", "bbbbbbbbbbb-----Characteristic= "+ CloudParameter.bytesToHex(CloudParameter.characteristiccld.getValue()));
                            BluetoothLeService.sendwritessiddev();
                        } else {
                            // The template is reset before the shorter last chunk is spliced in.
                            // Otherwise digits of the previous 30-digit chunk would remain after
                            // it instead of the f filler.
                            CloudParameter.writemidssid = "5ad1010affffffffffffffffffffffffffffff";
                            // The last chunk's length byte is half the hex digits left, its byte
                            // count. Example: a 20-byte SSID is 40 hex digits. The first packet
                            // carries 30 digits with 0F, and this one carries 10 with 05.
                            stationlength = ascii.length() / 2;
                            if (CloudParameter.decimal2hex(stationlength).length() <= 1) {
                                stationhex = "0" + CloudParameter.decimal2hex(stationlength);
                                Log.e("ed", "##### new stationhex = " + stationhex);
                            } else {
                                stationhex = CloudParameter.decimal2hex(stationlength);
                            }
                            CloudParameter.writemidssid = CloudParameter.writemidssid.substring(0, 6) + stationhex + ascii + CloudParameter.writemidssid.substring(CloudParameter.writemidssid.substring(0, 6).length() + stationhex.length() + ascii.length(), CloudParameter.writemidssid.length());
                            Log.e("ed", "<30 CloudParameter.writemidssid=" + CloudParameter.writemidssid);
                            // The flag stays set, and ascii now has 30 digits or fewer. The next
                            // reply therefore falls into the else branch and moves on to the
                            // password.
                            CloudParameter.iswritssid = true;
                            Log.e("ed", "last write ssid");
                            Log.e("ed", "bbbbbbbbbbb finish-----Characteristic= "+ CloudParameter.bytesToHex(CloudParameter.characteristiccld.getValue()));
                            BluetoothLeService.sendwritessiddev();
                        }
                    } else {
                        // With 30 digits or fewer left, the packet holding them has already been
                        // sent. The chain switches to the password, whose first packet was built
                        // together with the SSID.
                        CloudParameter.iswritssid = false;

                        Log.e("ed", "write ssid finish");
                        Log.e("ed", "bbbbbbbbbbb-----Characteristic= "+ CloudParameter.bytesToHex(CloudParameter.characteristiccld.getValue()));
                        CloudParameter.iswritpwd = true;
                        BluetoothLeService.sendwritepwddev();
                    }
                    /******
                     * write pwd to middle station
                     * [5ad201]0f+pwd+caculate0_14
                     ******/
                } else if (CloudParameter.iswritpwd == true) {
                    /*******
                     * 更改pwd 內容Ascii 判斷
                     *  pwd >30 new writemidpwd
                     ******/
                    if (pwdascii.length() > 30) {
                        pwdascii = pwdascii.substring(30, pwdascii.length());
                        Log.e("ed", "#####new pwdascii length = " + pwdascii.length());
                        // Same as the SSID: another full 30-digit chunk with length 0F while more
                        // than 30 digits remain.
                        if (pwdascii.length() > 30) {
                            CloudParameter.writemidpwd = CloudParameter.writemidpwd.substring(0, 6) + "0F" + pwdascii.substring(0, 30) + CloudParameter.writemidpwd.substring(CloudParameter.writemidpwd.substring(0, 6).length() + editpwdhex.length() + pwdascii.substring(0, 30).length(), CloudParameter.writemidpwd.length());
                            Log.e("ed", ">30 CloudParameter.writemidpwd updated");
                            CloudParameter.iswritpwd = true;
                            Log.e("ed", "write pwd not finish");
                            Log.e("ed", "bbbbbbbbbbb-----Characteristic= "+ CloudParameter.bytesToHex(CloudParameter.characteristiccld.getValue()));
                            BluetoothLeService.sendwritepwddev();
                        } else {
                            // Reset so the last, shorter password chunk is followed by template
                            // filler rather than by digits of the previous chunk.
                            CloudParameter.writemidpwd = "5ad2010fffffffffffffffffffffffffffffff";
                            // There are two hex digits per byte, so half the remaining digits is
                            // the byte count of the last chunk. Example: a 20-byte password leaves
                            // 10 digits, which gives 5 and the length byte 05.
                            editpwdlength = pwdascii.length() / 2; // length/2
                            Log.e("ed", "editpwdlength=" + editpwdlength);
                            if (CloudParameter.decimal2hex(editpwdlength).length() <= 1) {
                                editpwdhex = "0" + CloudParameter.decimal2hex(editpwdlength);
                                Log.e("ed", "##### new editpwdhex = " + editpwdhex);
                            } else {
                                editpwdhex = CloudParameter.decimal2hex(editpwdlength);
                                Log.e("ed", "##### new editpwdhex = " + editpwdhex);
                            }
                            CloudParameter.writemidpwd = CloudParameter.writemidpwd.substring(0, 6) + editpwdhex + pwdascii + CloudParameter.writemidpwd.substring(CloudParameter.writemidpwd.substring(0, 6).length() + editpwdhex.length() + pwdascii.length(), CloudParameter.writemidpwd.length());
                            Log.e("ed", "<30 CloudParameter.writemidpwd updated");
                            Log.e("ed", "last write pwd");
                            Log.e("ed", "bbbbbbbbbbb finish-----Characteristic= "+ CloudParameter.bytesToHex(CloudParameter.characteristiccld.getValue()));
                            // Left set. The next reply sees 30 digits or fewer in pwdascii and
                            // moves on to the Wi-Fi connect packet.
                            CloudParameter.iswritpwd = true;
                            BluetoothLeService.sendwritepwddev();
                        }
                    } else {
                        CloudParameter.iswritpwd = false;

                        Log.e("ed", "write pwd finish");
                        Log.e("ed", "ccccccccccccc-----Characteristic= "+ CloudParameter.bytesToHex(CloudParameter.characteristiccld.getValue()));
                        CloudParameter.iswritespcntwifi = true;
                        // The connect packet CloudParameter.writespcntwifi is not rebuilt in this
                        // class. It is sent as it stands, default value or otherwise.
                        BluetoothLeService.sendespcntwifidev();
                    }


                } else if (CloudParameter.iswritespcntwifi) {
                    // The last step only clears its flag. No further packet is sent, and the chain
                    // ends until a new build sets iswritssidpwdlendev again.
                    CloudParameter.iswritespcntwifi = false;
                    Log.e("ed", "connect to wifi finish");
                    Log.e("ed", "dddddddddddddd-----Characteristic= "+ CloudParameter.bytesToHex(CloudParameter.characteristiccld.getValue()));

                }
            }
        }
    };
    /**
     * Registers the receiver, shows the current SSID, and prefills the stored password. When Wi-Fi
     * is connected and a non-empty password is stored, it also builds all packets and starts the
     * scan. Every such resume therefore restarts the whole send without a press.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e("ed","-----------resume");
        // This is registered on every resume and unregistered on every pause (leaving through the
        // back icon or after a disconnect with a known IP may have unregistered it before).
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        if (wifi.isWifiEnabled()) {
            wifiInfo = wifi.getConnectionInfo();
            mssid = wifiInfo.getSSID();
            // getSSID wraps a UTF-8 name in quotes, and the substring removes the first and last
            // characters. For example, with no network the system value <unknown ssid> is shown as
            // unknown ssid.
            stationtext.setText(wifiInfo.getSSID().substring(1, mssid.length() - 1));
        } else {
            stationtext.setText(R.string.hint);
        }
        /***** DB *****/
        if (mwifiItemDAO.get(1) == null) {
            Log.e(TAG, "mwifiItem.getToken = null");
        } else {
            mwifiItem = mwifiItemDAO.get(1);
            Log.e("Mainactivity", "mwifiItem token loaded");
            // The stored token becomes CloudParameter.mstapassword and the field's text. The
            // checks below then read it back from the field.
            CloudParameter.mstapassword = mwifiItem.getToken();
            stationpwd.setText(mwifiItem.getToken());
            if (wifi.isWifiEnabled()) {
                Log.e("ed", "---------");
                //step2
                Log.e("ed", "#####mssid = " + mssid);
                // A connection with no network gives the system placeholder name. The build is
                // skipped for it just as for an empty value.
                if (mssid.length() == 0 || mssid.equals(WifiManager.UNKNOWN_SSID)) {
                    //無此mssid
                    Log.e("ed", "未連線wifi");
                } else {
                    stationlength = mssid.substring(1, mssid.length() - 1).getBytes(StandardCharsets.UTF_8).length;
                    Log.e("ed", "#####stationlength = " + stationlength);
                    /***** 將字串轉成ASCII *****/
                    ascii = mssid.substring(1, mssid.length() - 1);

                    /***** 將字串轉成ASCII 十六進位*****/
                    ascii = ASCIIToHex(ascii);
                    Log.e("ed", "#####ascii = " + ascii);

                    /***** station 名子長度 (10 進位轉 16 進位) *****/
                    if (CloudParameter.decimal2hex(stationlength).length() <= 1) {
                        stationhex = "0" + CloudParameter.decimal2hex(stationlength);
                        Log.e("ed", "#####stationhex = " + stationhex);
                    } else {
                        stationhex = CloudParameter.decimal2hex(stationlength);
                    }
                    // Only reached with a stored item, but its token may still be empty. In that
                    // case nothing is built.
                    if (stationpwd.getText().length() == 0) {
                        //無輸入密碼
                        Log.e("ed", "密碼為空");
                    } else {
                        editpwdlength = stationpwd.getText().toString().getBytes(StandardCharsets.UTF_8).length;
                        /******輸入的密碼長度(10 進位轉 16 進位) *****/
                        if (CloudParameter.decimal2hex(editpwdlength).length() <= 1) {
                            editpwdhex = "0" + CloudParameter.decimal2hex(editpwdlength);
                            Log.e("ed", "#####editpwdhex = " + editpwdhex);
                        } else {
                            editpwdhex = CloudParameter.decimal2hex(editpwdlength);
                            Log.e("ed", "#####editpwdhex = " + editpwdhex);
                        }
                        /***** 寫入此格式給middle station 5ad0, 01, 02, 0a, 1a, checksum
                                 <6>stationlength(16) <5>editpwdlength(16) *****/
                        CloudParameter.writemidssidpwdlen = CloudParameter.writemidssidpwdlen.substring(0, 8) + stationhex + editpwdhex + CloudParameter.writemidssidpwdlen.substring(12, CloudParameter.writemidssidpwdlen.length());
                        Log.e("ed", "CloudParameter.writemidssidpwdlen=" + CloudParameter.writemidssidpwdlen);
                        CloudParameter.iswritssidpwdlendev = true;


                        /*****
                         * write ssid > 30 new
                         *****/
                        if (ascii.length() > 30) {
                            CloudParameter.writemidssid = CloudParameter.writemidssid.substring(0, 6) + "0F" + ascii.substring(0, 30) + CloudParameter.writemidssid.substring(CloudParameter.writemidssid.substring(0, 6).length() + stationhex.length() + ascii.substring(0, 30).length(), CloudParameter.writemidssid.length());
                            Log.e("ed", "CloudParameter.writemidssid=" + CloudParameter.writemidssid);
                        } else {
                            //正常
                            CloudParameter.writemidssid = CloudParameter.writemidssid.substring(0, 6) + stationhex + ascii + CloudParameter.writemidssid.substring(CloudParameter.writemidssid.substring(0, 6).length() + stationhex.length() + ascii.length(), CloudParameter.writemidssid.length());
                        }
                        Log.e("ed", "CloudParameter.writemidssid=" + CloudParameter.writemidssid);

                        /*****
                         * 輸入的密碼 經過 DB
                         *****/
                        CloudParameter.mstapassword = stationpwd.getText().toString();
                        // mwifiItem here is item 1 loaded just above, so the row is updated in
                        // place rather than inserted.
                        mwifiItem.setToken(stationpwd.getText().toString());
                        mwifiItemDAO.updata(mwifiItem);
                        Log.e("ed", "mwifiItem token updated");

                        /********** write password 到 middle station ***********/
                        pwdascii = ASCIIToHex(stationpwd.getText().toString());
                        Log.e("ed", "pwdascii length=" + pwdascii.length());
                        /*****
                         * write pwd > 30  new writemidpwd
                         *****/
                        if (pwdascii.length() > 30) {
                            CloudParameter.writemidpwd = CloudParameter.writemidpwd.substring(0, 6) + "0F" + pwdascii.substring(0, 30) + CloudParameter.writemidpwd.substring(CloudParameter.writemidpwd.substring(0, 6).length() + editpwdhex.length() + pwdascii.substring(0, 30).length(), CloudParameter.writemidpwd.length());
                            Log.e("ed", "CloudParameter.writemidpwd updated");
                        } else {
                            CloudParameter.writemidpwd = CloudParameter.writemidpwd.substring(0, 6) + editpwdhex + pwdascii + CloudParameter.writemidpwd.substring(CloudParameter.writemidpwd.substring(0, 6).length() + editpwdhex.length() + pwdascii.length(), CloudParameter.writemidpwd.length());
                        }
                        Log.e("ed", "CloudParameter.writemidpwd updated");

                        // As in the button's scan path, the current link is dropped before
                        // scanning for the module.
                        CloudParameter.mBluetoothLeService.disconnect();
                        CloudParameter.mBluetoothLeService.close();

                        CloudParameter.Dealermode = false;

                        // Check Bluetooth adapter.
                        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                            Log.e("ed", "#############");
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                        } else {
                            Log.e("ed", "aaaaaaaaaaa");
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                                settings = new ScanSettings.Builder()
                                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                        .build();
                                filters = new ArrayList<ScanFilter>();
                            }
                            Log.e("ed", "bbbbbbbbbb onResume");
                            // Also shows the Search progress dialog on API 21 and later, so the
                            // screen is blocked for the 10-second scan.
                            scanLeDevice(true);
                            Log.e("ed", "cccccccccc onResume");
                        }

                    }
                }
            } else {
                //wifi未開啟
                Log.e("ed", "wifi 未開啟");
            }


        }
    }

    @Override
    protected void onPause() {
        // The receiver is unregistered on every pause, mirroring the registration in onResume.
        super.onPause();
        Log.e("ed","-----------pause");
        try {
            unregisterReceiver(mGattUpdateReceiver);
        } catch (IllegalArgumentException e) {
            Log.e("ed", "r=" + e);
        }

    }
    /**
     * With enable true, it clears the last found address, posts a stop SCAN_PERIOD later, and
     * starts scanning. On API 21 and later the delayed stop connects to the address found, if any.
     * With enable false it stops the scan at once without connecting.
     */
    public void scanLeDevice(final boolean enable) {
        if (enable) {
            Log.e("ed", "eeeeeeeeeeeee eee");
            // Cleared so an address from an earlier scan can't be used if this one finds nothing.
            devmac = "";
            middlemac = "";
            // The connect waits for this delayed stop even when a match comes early. For example,
            // a module seen at 2 s is connected at 10 s.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Before API 21 the delayed stop only ends the scan. The old-style callback
                    // connects directly, as each device is reported.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                        Log.e("ed", "ggggggggg Build.VERSION.SDK_INT<21");
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                      }
                    else {
                        Log.e("ed","ggggggggg Build.VERSION.SDK_INT="+android.os.Build.VERSION.SDK_INT);
                        mLEScanner.stopScan(mScanCallback);
                        Log.e("ed", "ggggggggg Stop scan");
                        // middlemac holds the address of the last advertisement with manufacturer
                        // id 0xCCBC in this scan.
                        if(middlemac.equals("")==false) {
                            // The connect goes through the service. Its result comes back as
                            // broadcasts to mGattUpdateReceiver, not to gattCallback.
                            CloudParameter.mBluetoothLeService.connect(middlemac);
                        } else {
                            if (progressDialog != null)
                                progressDialog.dismiss();
                        }
                    }
                }
            }, SCAN_PERIOD);

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
            else {
                // Needs mLEScanner, settings and filters, which the callers create just before
                // calling on API 21 and later.
                mLEScanner.startScan(filters, settings, mScanCallback);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog = ProgressDialog.show(middlestation.this, "Please Wait......",
                                "Search...", true);
                    }
                });
            }
        } else {
            // Stops without the address check or connect that the delayed path performs.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            else {
                mLEScanner.stopScan(mScanCallback);
            }
        }
    }
    /**
     * Used only before API 21. Every reported device is handed to connectToDevice without any
     * manufacturer check. Since connectToDevice acts only while mGatt is null, the first device
     * reported is the one connected.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi,
                                     byte[] scanRecord) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("ed","#############################");
                            Log.e("onLeScan", device.toString());
                            connectToDevice(device);
                        }
                    });
                }
            };
    /**
     * Serves only links made by connectToDevice. Connect leads to service discovery, discovery to
     * the notification descriptor write, and that write's completion to the readdev request. Each
     * step starts only in the callback of the previous one, because Android carries out one GATT
     * operation per link at a time.
     */
    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    Log.e("onConnectionStateChange","Status: " + status+"newState:"+newState);
                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTED:
                            Log.i("gattCallback", "STATE_CONNECTED");
                            Log.e("ed","&&&&&&&&&&&gattCallback");
                            // Services must be discovered before getService in
                            // onServicesDiscovered can find the module's service.
                            gatt.discoverServices();
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            Log.e("bluetoothscan", "STATE_DISCONNECTED");
                            break;
                        default:
                            Log.e("gattCallback", "STATE_OTHER");
                    }
                }
                public void requestCharacteristics (BluetoothGatt gatt){
                    gatt.readCharacteristic(chars.get(chars.size() - 1));
                }
                List<BluetoothGattCharacteristic> chars = new ArrayList<>();
                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    Log.e("bluetoothscan", "onServiceDiscoverd");
                    BluetoothGattCharacteristic characteristic =  gatt.getService(CloudParameter.serviceuuid).getCharacteristic(CloudParameter.reguuid);
                    // Standard Client Characteristic Configuration Descriptor UUID. Writing
                    // ENABLE_NOTIFICATION_VALUE to it makes the remote side send notifications.
                    UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                    // This only enables delivery on the phone's side. The descriptor write below
                    // is what turns notifications on at the module.
                    gatt.setCharacteristicNotification(characteristic, true);  // enable notification
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // Completes asynchronously in onDescriptorWrite, where the first request is
                    // written.
                    gatt.writeDescriptor(descriptor);
                }
                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {
                    // Only logs the value.
                    byte[] rfo = characteristic.getValue();
                    Log.e("bluetoothscan", "#############-----Characteristic= " + CloudParameter.bytesToHex(rfo));
                    byte first = rfo[0];
                    Log.e("bluetoothscan", "#############-----Characteristic: " + characteristic.getService().getCharacteristics());
                }
                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
                    Log.e("bluetoothscan", "bbbbbbbbbb"+"status="+status);
                }
                @Override// when you write a Descriptor, this method will be executed
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.d("bluetoothscan", "Callback: ----Wrote GATT Descriptor successfully.");
                    } else{
                        Log.d("bluetoothscan", "Callback: ----Error writing GATT Descriptor: "+ status);
                    }
                    Log.e("bluetoothscan", "gggggggggg="+status);
                    // The readdev packet plus its checksum is converted to bytes and written to
                    // the commonuuid characteristic. This runs whether or not the descriptor write
                    // succeeded.
                    byte[] g0=CloudParameter.hexStringToByteArray(CloudParameter.readdev+CloudParameter.getchecksum(CloudParameter.readdev));
                    BluetoothGattCharacteristic characteristic = gatt.getService(CloudParameter.serviceuuid).getCharacteristic(CloudParameter.commonuuid);
                    characteristic.setValue(g0);
                    boolean status1 = gatt.writeCharacteristic(characteristic);
                    Log.e("bluetoothscan","#############"+"write="+status1);



                }
                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

                    Log.e("bluetoothscan", "vvvvvvvvvvv="+status);


                }

            };
    /**
     * For each result, checks every manufacturer-data entry. Each entry with id 0xCCBC overwrites
     * ble_name and middlemac, so the delayed stop in scanLeDevice connects to the latest match.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            //record
            scanRecord = result.getScanRecord();
            //get manufacturerSpecificData
            SparseArray<byte[]> manufacturerSpecificData = scanRecord.getManufacturerSpecificData();
            for(int i = 0; i < manufacturerSpecificData.size(); i++){
                int manufacturerId = manufacturerSpecificData.keyAt(i);
                Log.e("ed","manufacturerId="+manufacturerId);
                if(manufacturerId == 52412){//0xCCBC
                    ble_name = scanRecord.getDeviceName();
                    Log.e("ed", "=====================");
                    Log.e("ed", "ble_name=" + ble_name);
                    Log.e("ed", "middle station mac=" + result.getDevice().getAddress().trim());
                    middlemac = result.getDevice().getAddress().trim();
                }
                }
        }
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult sr : results) {
                Log.i("ScanResult - Results", sr.toString());
            }
        }
        @Override
        public void onScanFailed(int errorCode) {
            // Only logged. middlemac stays empty, and the delayed stop then dismisses the dialog.
            Log.e("Scan Failed", "Error Code: " + errorCode);
        }
    };
    /**
     * Opens at most one GATT link per activity instance. mGatt is not cleared in this class, so
     * later calls return without connecting. The link is also stored in CloudParameter.mgattcld.
     */
    public void connectToDevice(BluetoothDevice device) {
        if (mGatt == null) {
            mGatt = device.connectGatt(this, false, gattCallback);
            CloudParameter.mgattcld=mGatt;
        }
    }
    /**
     * Each UTF-8 byte of the string becomes two uppercase hex digits, which the 30-digit chunking
     * and the length/2 step in the receiver rely on. Example: "AB" gives 4142.
     */
    public String ASCIIToHex(String string) {
        byte[] chars = string.getBytes(StandardCharsets.UTF_8);
        StringBuilder hex = new StringBuilder();
        for (byte ch : chars) {
            hex.append(String.format("%02X", ch & 0xFF));
        }
        System.out.println("ASCII = " + ascii);
        System.out.println("Hex = " + hex.toString());
        return hex.toString();
    }
    /**
     * Each pair of hex digits becomes one char with that byte value. Multi-byte UTF-8 is not
     * joined back into one character, and an odd digit count makes substring throw. For example,
     * 3132 gives 12.
     */
    public String HexToASCII(String hex) {
        StringBuilder sb = new StringBuilder();
        //49204c6f7665204a617661 split into two characters 49, 20, 4c...
        for( int i=0; i<hex.length(); i+=2 ){
            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            sb.append((char)decimal);
        }
        System.out.println(sb);
        return sb.toString();
    }

    /********
     * 禁止返回鍵生效
     *******/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
