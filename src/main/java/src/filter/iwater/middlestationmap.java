/*
 * Shows devices reported by a station over a TCP socket as marks on three signal rings. onCreate
 * starts Connection, which sends {"broadcast":"on"} and then starts the mutiThread reader. Each
 * complete JSON reply adds or updates a name and rssi in the parallel CloudParameter.btlist and
 * btrsslist, and sets the Wi-Fi icon. Each update then swaps in a new DeviceMarksView on the UI
 * thread. That view sorts devices into rssi bands, draws them against SignalRingsView's rings
 * using the cx, cy and strongradius set there, and hands the bands to the RecyclerView. The back
 * icon or a GATT services-discovered broadcast sets isstop, closes the socket and leaves the
 * screen.
 */
package src.filter.iwater;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONObject;

public class middlestationmap extends AppCompatActivity {


    private MyAdapter mAdapter;
    private Thread thread;
    Handler handler;
    /**
     * The latest chunk taken from the reader's buffer. The devicename step shortens it to the text
     * after its first comma, so the rssi and wifirssi steps parse only that remainder.
     */
    String result = "";
    String offresult = "";
    /**
     * namestring and rssistring are written on the reader thread. Runnables posted to the UI
     * thread read rssistring when they run, not when they were posted.
     */
    String namestring;
    String rssistring;
    SlideBottomLayout SBL;
    ImageView wifistrength;
    ImageView cloud;
    ProgressDialog progressDialog;
    private ListView mListView;
    AlertDialog alertDialog;
    Context context;
    LinearLayout centercircle;
    /**
     * weekradius, midradius and strongradius are set in SignalRingsView.onDraw. DeviceMarksView
     * also divides strongradius among each band's devices to space them sideways.
     */
    double weekradius;
    double midradius;
    int strongradius;

    TextView middlepage;
    ImageView middleback;
    FrameLayout middle_title;
    String TAG = "middlestationmap";
    ESPsocketcmd mESPsocketcmd;
    /**
     * These three name lists and the three rssi lists below are filled by DeviceMarksView.onDraw
     * and cleared at the end of each draw. A name list and the rssi list of the same band are
     * parallel: one index gives one device.
     */
    ArrayList<String> stranglist;
    ArrayList<String> middlelist;
    ArrayList<String> weaklist;
    ArrayList<String> strangbrsslist;
    ArrayList<String> middlebrsslist;
    ArrayList<String> weakbrsslist;
    JSONObject wifiObject;
    /**
     * The delay in milliseconds with which runnable posts itself again on handler.
     */
    private int TIME = 1000;
    boolean isbackground = false;
    boolean pointground = false;
    /**
     * Counted up by runnable on each run and held at 5 once it gets there.
     */
    int count = 0;

    /**
     * cx and cy are set in SignalRingsView.onDraw and read by DeviceMarksView. DeviceMarksView
     * therefore needs the rings to have been drawn at least once first.
     */
    int cx;
    int cy;
    /**
     * Shared by all three band loops in DeviceMarksView. Each device overwrites them before its
     * label is drawn, so a device whose index matches no placement branch is drawn at the values
     * left by the one before it.
     */
    int x_point = 200;
    int y_point = 600;
    int strang = 0;
    int middle = 0;
    int weak = 0;
    /**
     * The cast binds to screen_hight before the integer division, so a 1920-pixel height gives 19.
     * The ring radii and the vertical device positions are both counted in these units.
     */
    int hightinterval = (int) Commomparms.screen_hight / 100;
    RecyclerView recyclerView;
    String[] strangArray;
    String[] middleArray;
    String[] weakArray;
    String[] strangbrssArray;
    String[] middlebrssArray;
    String[] weakbrssArray;
    /**
     * The DeviceMarksView currently at index 1 of viewGroup, kept so the next update can remove it
     * before adding a fresh one.
     */
    View viewpoint;
    RelativeLayout viewGroup;
    /**
     * Set to true when an already known device gets a new rssi; here it is only logged.
     */
    boolean samedev = false;
    /**
     * Set by the back icon and by the services-discovered broadcast. The reader loop checks it
     * after each read returns.
     */
    boolean isstop = false;
    RelativeLayout bottomlist;

    /**
     * Copies of the six band lists, handed to the RecyclerView adapter. The originals can then be
     * cleared after each draw while the list keeps showing the last bands.
     */
    ArrayList newstranglist;
    ArrayList newmiddlelist;
    ArrayList newweaklist;
    ArrayList newstrangbrsslist;
    ArrayList newmiddlebrsslist;
    ArrayList newweakbrsslist;

    /**
     * Once posted, it posts itself again TIME ms later on every run and counts count up to 5.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                handler.postDelayed(this, TIME);
                if (count != 5) {
                    count++;
                    Log.e("ed", "nornornornonrornorcount=" + count);
                }
                Log.e("print", "1-------------");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.middlestationmap);
        mESPsocketcmd = new ESPsocketcmd();
        middle_title = (FrameLayout) findViewById(R.id.middle_title);
        middlepage = (TextView) findViewById(R.id.middlepage);
        middleback = (ImageView) findViewById(R.id.middleback);
        // Text size is computed by CloudParameter.SetTextSize from 3% of the screen width and
        // height.
        float SetTextSize = CloudParameter.SetTextSize("text", (int) (Commomparms.screen_width * 0.03), (int) (Commomparms.screen_hight * 0.03));
        middlepage.setTextSize(SetTextSize);

        // The title bar is 9.8% of the screen height; a 1920-pixel screen gives 188 pixels.
        double nowheight = Commomparms.screen_hight * 0.098;
        ViewGroup.LayoutParams titleparams = middle_title.getLayoutParams();
        SBL = (SlideBottomLayout) findViewById(R.id.slideLayout);
        titleparams.height = (int) nowheight;
        middle_title.setLayoutParams(titleparams);
        mAdapter = new MyAdapter();

        // The back icon is a square 4.9% of the screen height on each side; 1920 pixels give 94.
        double nowwidthheight = Commomparms.screen_hight * 0.049;
        ViewGroup.LayoutParams Bparams = middleback.getLayoutParams();
        Bparams.width = Bparams.height = (int) nowwidthheight;
        middleback.setLayoutParams(Bparams);
        double nowswidth = Commomparms.screen_width * 0.03;
        double nowsheight = Commomparms.screen_hight * 0.03;
        // Left and top margins of 3% of the width and height are set on a copy of the icon's
        // params. That copy is then rebuilt as FrameLayout params so the START gravity can be
        // applied.
        ViewGroup.MarginLayoutParams buttonMargin = new ViewGroup.MarginLayoutParams(middleback.getLayoutParams());
        buttonMargin.setMargins((int) nowswidth, (int) nowsheight, buttonMargin.rightMargin, buttonMargin.bottomMargin);
        FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(buttonMargin);
        buttonLayoutParams.gravity = Gravity.START;
        middleback.setLayoutParams(buttonLayoutParams);
        // isstop is set first so the reader leaves its loop. The receiver is then unregistered and
        // the socket and streams are closed. Finally the close_rssi reply decides whether to open
        // middlestationsetting. Any exception, such as unregistering a receiver that onPause
        // already removed, is only logged, and the steps after it are skipped with no navigation.
        middleback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isstop = true;
                try {
                    unregisterReceiver(mGattUpdateReceiver);
                    mESPsocketcmd.clientSocket.close();
                    mESPsocketcmd.dOut.flush();
                    mESPsocketcmd.dOut.close();
                    mESPsocketcmd.dIn.close();
                    mESPsocketcmd.dIn = null;

                    offresult = mESPsocketcmd.close_rssi();
                    Log.e("ed", "offresult=" + offresult);

                    // The screen changes only when the reply's "res" value is exactly
                    // setupBroadcastOff.
                    if (findvalueinString("res", offresult).equals("setupBroadcastOff")) {
                        Intent intent = new Intent();
                        intent.setClass(middlestationmap.this, middlestationsetting.class);
                        startActivity(intent);
                    }

                } catch (Exception e) {
                    Log.e("ed", "c=" + e);
                }
            }
        });

        // The shared device name and rssi lists are reset on each visit, each with an empty array
        // made from it. The reader sees length 0 and treats the first device and the first rssi as
        // new.
        CloudParameter.btlist = new ArrayList<String>();
        CloudParameter.btArray = new String[CloudParameter.btlist.size()];
        CloudParameter.btlist.toArray(CloudParameter.btArray);
        CloudParameter.btrsslist = new ArrayList<String>();
        CloudParameter.btrssArray = new String[CloudParameter.btrsslist.size()];
        CloudParameter.btrsslist.toArray(CloudParameter.btrssArray);

        // Empty band lists; DeviceMarksView fills and clears them on every draw.
        stranglist = new ArrayList<String>();
        middlelist = new ArrayList<String>();
        weaklist = new ArrayList<String>();
        strangbrsslist = new ArrayList<String>();
        middlebrsslist = new ArrayList<String>();
        weakbrsslist = new ArrayList<String>();

        wifistrength = (ImageView) findViewById(R.id.wifistrength);
        centercircle = (LinearLayout) findViewById(R.id.centercircle);
        cloud = (ImageView) findViewById(R.id.cloud);
        // The spinning ring view fills centercircle and is appended after its existing children
        // (index -1).
        RelativeLayout.LayoutParams mpdv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mpdv.addRule(RelativeLayout.CENTER_IN_PARENT, R.id.slideLayout);
        centercircle.addView(new RingRotateView(this), -1, mpdv);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        viewGroup = (RelativeLayout) findViewById(R.id.my_viewgroup);
        Log.e("ed", "1111------------------------");
        // The rings go at index 0 of viewGroup so that each device overlay, added at index 1,
        // draws above them.
        viewGroup.addView(new SignalRingsView(this), 0);

        // The application context is kept for the string resources of the progress dialog shown
        // after a failed connection.
        context = getApplicationContext();
        initRecyclerView();

        // Connection opens the socket and writes the request on its own thread; onCreate does
        // not wait for it, so a slow station does not hold the screen. The reader thread is
        // started from inside Connection.
        thread = new Thread(Connection);
        thread.start();

        Log.e("ed", "------------------------");



    }

    private void initRecyclerView() {
        ArrayList<String> arrayList = new ArrayList<String>();
        // One empty list is passed for all six bands, so the list starts blank until
        // DeviceMarksView supplies real data.
        MainActivityListAdapter adapter = new MainActivityListAdapter(arrayList, arrayList, arrayList, arrayList, arrayList, arrayList);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }



    /**
     * Finds the first occurrence of key, then skips the key and the 3 characters of ":" after it.
     * The value ends at the next double quote. For key res and {"res":"ok"} the key is at 2, the
     * value starts at 8, ends at 10 and gives ok. The key must be followed by ":" with no spaces
     * between.
     */
    public String findvalueinString(String key, String jsonString) {
        Log.e("ed", "keyword=" + key);
        int index = jsonString.indexOf(key);
        Log.e("ed", "index=" + index);
        int endindex = jsonString.indexOf("\"", index + key.length() + "\":\"".length());
        Log.e("ed", "endindex=" + endindex);
        String result = jsonString.substring(index + key.length() + "\":\"".length(), endindex);
        Log.e("ed", "result=" + result);

        return result;
    }

    /**
     * Runs on the thread started in onCreate. It connects to CloudParameter.ipaddress on
     * mESPsocketcmd.serverPort and writes the request. It stores the output and input streams in
     * mESPsocketcmd, where the back icon closes them. If resolving, connecting or writing fails,
     * an alert is shown on the UI thread instead.
     */
    private Runnable Connection = new Runnable() {
        byte[] statuscmd;
        byte[] sendbyte;
        @Override
        public void run() {
            try {

                InetAddress serverAddress = InetAddress.getByName(CloudParameter.ipaddress);
                mESPsocketcmd.clientSocket = new Socket(serverAddress, mESPsocketcmd.serverPort);
                JSONObject mtcpclicnt = new JSONObject();
                Log.e("ed", "CloudParameter.emailcld=" + CloudParameter.emailcld);
                // The request is the JSON object {"broadcast":"on"}. Its UTF-8 bytes pass through
                // bytesToHex and hexStringToByteArray before being written.
                mtcpclicnt.put("broadcast", "on");
                statuscmd = mtcpclicnt.toString().getBytes("utf-8");
                String dataString = mESPsocketcmd.bytesToHex(statuscmd);
                sendbyte = mESPsocketcmd.hexStringToByteArray(dataString);

                OutputStream socketoutputStream = mESPsocketcmd.clientSocket.getOutputStream();
                mESPsocketcmd.dOut = new DataOutputStream(socketoutputStream);
                mESPsocketcmd.dOut.write(sendbyte);

                InputStream socketreader = mESPsocketcmd.clientSocket.getInputStream();
                mESPsocketcmd.dIn = new DataInputStream(socketreader);

                // The reader starts only after dIn is assigned, because mutiThread wraps
                // mESPsocketcmd.dIn.
                new Thread(mutiThread).start();

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("text", "Socket連線=" + e.toString());
                // Dialogs must be built on the UI thread, while this catch runs on the connection
                // thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(middlestationmap.this);
                        builder.setMessage(R.string.Connectfail);
                        builder.setNeutralButton(R.string.enterShow, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The button closes the alert and asks the BLE service to connect
                                // to CloudParameter.preimeter. It shows a progress dialog, which
                                // the services-discovered branch of mGattUpdateReceiver dismisses.
                                alertDialog.dismiss();
                                CloudParameter.mBluetoothLeService.connect(CloudParameter.preimeter);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog = ProgressDialog.show(middlestationmap.this, context.getResources().getString(R.string.wait),
                                                context.getResources().getString(R.string.cnt), true);
                                    }
                                });

                            }
                        });
                        // Kept in alertDialog so the button's listener can dismiss it.
                        alertDialog = builder.show();
                    }
                });
            }
        }


    };

    /**
     * The hardware back key is consumed and does nothing. The screen is left only through the back
     * icon or the services-discovered broadcast.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * The reader thread. It decodes the socket as UTF-8 and cuts the text into chunks at each
     * closing brace. For each chunk it updates the device lists, asks the UI thread to redraw the
     * marks, and sets the Wi-Fi icon. Closing the socket from another thread makes a blocked read
     * throw, which the outer catch logs and which ends the thread.
     */
    private Runnable mutiThread = new Runnable() {
        public void run() {

            try {
                Log.e("ed", "aaaaaaaaaaaaaaaaaaaaaaa");
                char[] message = new char[4];
                StringBuilder sbff = new StringBuilder();
                // reads the socket as UTF-8 text, up to 4 chars at a time and only the chars read,
                // until a complete JSON object is buffered
                InputStreamReader reader = new InputStreamReader(mESPsocketcmd.dIn, "UTF-8");
                int n;
                // The loop ends at end of stream, or after a read returns while isstop is set.
                while ((n = reader.read(message, 0, message.length)) != -1 && !isstop) {
                    if (!isstop) {
                        sbff.append(message, 0, n);
                        Log.e("ed", "######sbff=" + sbff);
                        // A brace at position 0 does not count as an end. result takes the whole
                        // buffer, including any text after the first brace. Only the text up to
                        // and including that brace is deleted, so a partly received next object
                        // stays buffered. For {"a":1}{"b the buffer keeps {"b.
                        if (sbff.indexOf("}") > 0) {
                            result = sbff.toString();
                            sbff.delete(0, sbff.indexOf("}") + 1);
                            Log.e("ed", "######result=" + result);
                            try {

                                // The name runs from 3 characters past the first colon to 1
                                // character before the first comma. For {"devicename": "abc", ...
                                // that is abc. result then keeps only the text after that comma.
                                if (result.contains("devicename") && result.indexOf(",") > 0) {
                                    namestring = result.substring(result.indexOf(":") + 3, result.indexOf(",") - 1);
                                    result = result.substring(result.indexOf(",") + 1, result.length());
                                    // btArray is rebuilt after every add, so its length matches
                                    // btlist. A name equal to a stored one is not added again.
                                    if (CloudParameter.btArray.length != 0) {
                                        Boolean same = false;
                                        for (int i = 0; i < CloudParameter.btArray.length; i++) {
                                            // Matching is by the whole name. A new name counts as
                                            // present only when it equals a stored name.
                                            if (CloudParameter.btlist.get(i).equals(namestring)) {
                                                same = true;
                                            }
                                        }
                                        if (!same) {
                                            CloudParameter.btlist.add(namestring);
                                            CloudParameter.btArray = new String[CloudParameter.btlist.size()];
                                            CloudParameter.btlist.toArray(CloudParameter.btArray);
                                        }

                                    } else {
                                        Log.e("ed", "111111111111111=" + namestring);
                                        CloudParameter.btlist.add(namestring);
                                        CloudParameter.btArray = new String[CloudParameter.btlist.size()];
                                        CloudParameter.btlist.toArray(CloudParameter.btArray);

                                    }

                                }
                            } catch (Exception e) {
                                Log.e("ed", "d=" + e);
                            }


                            // This runs even when the name step threw, and then uses the
                            // namestring from the previous chunk.
                            try {
                                Log.e("ed", "result result result=" + result);
                                if (result.contains("\"rssi\"")) {
                                    // The value starts 9 characters past the start of "rssi" (with
                                    // quotes) and ends at the first comma left in result. It is
                                    // then trimmed and must parse as an integer when the UI
                                    // runnable uses it.
                                    rssistring = result.substring(result.indexOf("\"rssi\"") + 9, result.indexOf(","));
                                    rssistring = rssistring.trim();
                                    Log.e("ed", "rssistring.trim()=" + rssistring);
                                    Log.e("ed", "CloudParameter.btrssArray.length=" + CloudParameter.btrssArray.length);
                                    // The rssi of a name is stored at that name's index in btlist,
                                    // which keeps btlist and btrsslist parallel. A known name
                                    // replaces its rssi in place; an unmatched name appends a new
                                    // rssi.
                                    if (CloudParameter.btrssArray.length != 0) {
                                        Boolean samethis = false;
                                        for (int i = 0; i < CloudParameter.btrssArray.length; i++) {
                                            Log.e("ed", "CloudParameter.btrssArray=" + CloudParameter.btrssArray[i] + " i=" + i);
                                            if (CloudParameter.btlist.get(i).equals(namestring)) {
                                                samethis = true;
                                                CloudParameter.btrsslist.set(i, rssistring);
                                                CloudParameter.btrssArray = new String[CloudParameter.btrsslist.size()];
                                                CloudParameter.btrsslist.toArray(CloudParameter.btrssArray);
                                                // Each update swaps in a new DeviceMarksView, which
                                                // draws from the current shared lists.
                                                // CloudParameter.btrssi is set from the newest rssi.
                                                runOnUiThread(new Runnable() {
                                                    public void run() {

                                                        try {
                                                            samedev = true;
                                                            Log.e("ed", "&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
                                                            CloudParameter.btrssi = Integer.valueOf(rssistring);
                                                            Log.e("ed", "CloudParameter.btrssi=" + CloudParameter.btrssi);
                                                            // Index 0 of viewGroup holds the ring view added in
                                                            // onCreate, so inserting the device overlay at 1
                                                            // draws it above the rings. Swapping in a new
                                                            // DeviceMarksView makes it draw again from the current
                                                            // lists.
                                                            viewGroup.removeView(viewpoint);
                                                            viewpoint = new DeviceMarksView(middlestationmap.this);
                                                            viewGroup.addView(viewpoint, 1);
                                                        } catch (Exception e) {
                                                            Log.e("ed", "j=" + e);
                                                        }
                                                        Log.e("ed", "!!!!!!!!!!!!!!!!!!!!!!!!!!!");

                                                    }
                                                });
                                            }
                                        }
                                        // No stored name matched, so the rssi is appended and the
                                        // marks are redrawn the same way.
                                        if (!samethis) {
                                            CloudParameter.btrsslist.add(rssistring);
                                            CloudParameter.btrssArray = new String[CloudParameter.btrsslist.size()];
                                            CloudParameter.btrsslist.toArray(CloudParameter.btrssArray);
                                            Log.e("ed", "CloudParameter.btlist.size=" + CloudParameter.btlist.size());
                                            Log.e("ed", "CloudParameter.btrsslist.size" + CloudParameter.btrsslist.size());
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    try {
                                                        CloudParameter.btrssi = Integer.valueOf(rssistring);
                                                        Log.e("ed", "CloudParameter.btrssi=" + CloudParameter.btrssi);
                                                        viewGroup.removeView(viewpoint);
                                                        viewpoint = new DeviceMarksView(middlestationmap.this);
                                                        viewGroup.addView(viewpoint, 1);

                                                    } catch (Exception e) {
                                                        Log.e("ed", "j=" + e);
                                                    }

                                                }
                                            });
                                        }


                                    } else {
                                        // The first rssi after onCreate's reset takes this branch,
                                        // since btrssArray is still empty.
                                        Log.e("ed", "rrrrr1111111");

                                        CloudParameter.btrsslist.add(rssistring);
                                        CloudParameter.btrssArray = new String[CloudParameter.btrsslist.size()];
                                        CloudParameter.btrsslist.toArray(CloudParameter.btrssArray);
                                        if (!pointground) {
                                            Log.e("ed", "222222222=" + namestring);

                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    try {
                                                        CloudParameter.btrssi = Integer.valueOf(rssistring);
                                                        Log.e("ed", "CloudParameter.btrssi=" + CloudParameter.btrssi);
                                                        viewGroup.removeView(viewpoint);
                                                        viewpoint = new DeviceMarksView(middlestationmap.this);
                                                        viewGroup.addView(viewpoint, 1);
                                                    } catch (Exception e) {
                                                        Log.e("ed", "j=" + e);
                                                    }


                                                }
                                            });



                                        }
                                    }


                                }
                            } catch (Exception e) {
                                Log.e("ed", "eeee=" + e);
                            }

                            if (result.contains("wifirssi")) {
                                // Takes the two characters that start 12 past "wifirssi", trims
                                // them and parses them, so only one- or two-digit values are read.
                                // If parsing fails, the previous CloudParameter.wifirssi is kept
                                // and the icon is still chosen from it.
                                String wifistrelng = result.substring(result.indexOf("wifirssi") + 12, result.indexOf("wifirssi") + 14).trim();
                                try {
                                    CloudParameter.wifirssi = Integer.valueOf(wifistrelng);
                                } catch (Exception e) {
                                    Log.e("ed", "p=" + e);
                                }

                                // Below 40 gives icon 3, 40 to 50 gives icon 2, above 50 gives
                                // icon 1.
                                if (CloudParameter.wifirssi < 40) {
                                    // setImageResource must run on the UI thread, so each icon
                                    // choice is posted there.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                wifistrength.setImageResource(R.mipmap.stationset_ic_a_wifi_3);
                                            } catch (Exception e) {
                                                Log.e("ed", "j=" + e);
                                            }

                                        }
                                    });

                                } else {
                                    if (CloudParameter.wifirssi <= 50 && CloudParameter.wifirssi >= 40) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                try {
                                                    wifistrength.setImageResource(R.mipmap.stationset_ic_a_wifi_2);
                                                } catch (Exception e) {
                                                    Log.e("ed", "j=" + e);
                                                }

                                            }
                                        });


                                    } else {
                                        if (CloudParameter.wifirssi > 50) {

                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    try {
                                                        wifistrength.setImageResource(R.mipmap.stationset_ic_a_wifi_1);
                                                    } catch (Exception e) {
                                                        Log.e("ed", "j=" + e);
                                                    }

                                                }
                                            });


                                        } else {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    try {
                                                        wifistrength.setImageResource(R.mipmap.stationset_ic_a_wifi_0);
                                                    } catch (Exception e) {
                                                        Log.e("ed", "j=" + e);
                                                    }

                                                }
                                            });
                                        }
                                    }
                                }

                            }
                        }

                    }

                }


            } catch (Exception e) {
                Log.e("ed", "i=" + e);
            }

        }
    };


    /**
     * The four actions match the four branches of mGattUpdateReceiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Of the four actions, only services discovered does more than log. It dismisses any progress
     * dialog, calls sendnotify on the BLE service, stops the reader, closes the socket,
     * unregisters itself and opens Waterside.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            Log.e(TAG,"action~~~~~~~~~="+action);

            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action))
            {
                Log.e(TAG,"conneted~~~~~~~~~");
            }
            else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action))
            {
                Log.e(TAG,"disconneted~~~~~~~~~");
            }
            else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
            {
                Log.e(TAG,"ACTION_GATT_SERVICES_DISCOVERED--");

                if(progressDialog!=null)
                {
                    progressDialog.dismiss();
                }
                CloudParameter.mBluetoothLeService.sendnotify();
                // As with the back icon, the reader stops and the station's socket is closed.
                isstop = true;
                try {
                    mESPsocketcmd.clientSocket.close();
                } catch (Exception e) {
                    Log.e("ed", "c=" + e);
                }
                // After this unregister, the unregister in onPause throws
                // IllegalArgumentException, which that method catches.
                unregisterReceiver(mGattUpdateReceiver);
                Intent intentb = new Intent();
                intentb.setClass(middlestationmap.this, Waterside.class);
                startActivity(intentb);

            }
            else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.e(TAG,"Device information ACTION_DATA_AVAILABLE#####");

            }
        }
    };

    @Override
    protected void onResume() {
        // Registered on every resume and unregistered on every pause (the back button handler
        // and services discovered may have unregistered it before).
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        super.onResume();
        Log.e("Deviceinformation", "onResume onResume onResume onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The receiver may already be gone through the back icon or the services-discovered
            // branch, so a second unregister is caught here.
            unregisterReceiver(mGattUpdateReceiver);
        } catch (IllegalArgumentException e) {
            Log.e("ed", "r=" + e);
        }
    }

    /**
     * getCount comes from mData, but each row reads CloudParameter.btArray and btrssArray at the
     * same position. Those arrays must therefore hold at least as many entries as mData.
     */
    private class MyAdapter extends BaseAdapter {
        private ArrayList<Integer> mList;
        private ArrayList mData = new ArrayList();
        private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public MyAdapter() {
        }

        /**
         * Appends one entry and notifies, so any list using this adapter grows by one row.
         */
        public void addItem(String it) {
            mData.add(it);
            notifyDataSetChanged();
        }

        public void removeItem(int item) {
            mList.remove(item);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public String getItem(int position) {
            return mData.get(position).toString();
        }


        /**
         * A new row is inflated only when no recycled view is given. Its two TextViews are cached
         * in a ViewHolder stored as the view's tag, so recycled rows skip findViewById.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            if (convertView == null) {
                Log.e("ed", "aaaaaaaaaaa");
                convertView = mInflater.inflate(R.layout.item_layout, null);
                holder = new ViewHolder();
                holder.index = (TextView) convertView.findViewById(R.id.tv_lb_rank);
                holder.device = (TextView) convertView.findViewById(R.id.item);

                convertView.setTag(holder);
            } else {
                Log.e("ed", "==========");
                holder = (ViewHolder) convertView.getTag();
            }


            // The device name goes into the view named index and its rssi into the view named
            // device.
            holder.index.setText(CloudParameter.btArray[position]);
            holder.device.setText(CloudParameter.btrssArray[position]);
            return convertView;

        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        class ViewHolder {
            TextView index;
            TextView device;
        }
    }

    /**
     * A receiver that only logs the "value" extra when the intent carries one.
     */
    public static class BroadcastTest extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("value")) {
                Log.e("ed", "receiver@@@@@@@@@@@");
                Log.e("ed", "receiver@@@@@@@@@@@=" + bundle.get("value"));
            }
        }
    }

    /**
     * A spinning indicator. It fills the lower half of the view and a large disk, circles a small
     * disk around the centre once per second, and draws an icon twice its natural size in the
     * middle. The animation starts from the constructor through init.
     */
    public class RingRotateView extends View {

        private Paint ringPaint;
        private Paint circlePaint;
        private int inRadius;
        private int outRadius;
        private float inX;
        private float inY;
        private float outX;
        private float outY;
        private float distance;
        private int width;
        private int height;
        private int PADDING = 0;
        private int STROKEN_WIDTH = 4;
        private Context context;

        private CirclePoint currentPoint;
        private ValueAnimator valueAnimator;

        public RingRotateView(Context context) {
            super(context);
            this.context = context;
            init();
        }

        public RingRotateView(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.context = context;
            init();
        }

        public RingRotateView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            this.context = context;
            init();
        }

        private void init() {
            ringPaint = new Paint();
            ringPaint.setStrokeWidth(STROKEN_WIDTH);
            ringPaint.setStyle(Paint.Style.FILL);
            ringPaint.setColor(Color.parseColor("#1a4372"));
            ringPaint.setAntiAlias(true);
            circlePaint = new Paint();
            circlePaint.setStyle(Paint.Style.FILL);
            circlePaint.setColor(Color.parseColor("#23b9ec"));
            circlePaint.setAntiAlias(true);
            currentPoint = new CirclePoint(0);
            startAnimation();

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = MeasureSpec.getSize(heightMeasureSpec);
            Log.e("ed", "heightheight=" + height);
            // The outer radius is half the smaller side; the inner disk is an eighth of that.
            // distance keeps the small disk inside the large one. A 400 by 600 view gives
            // outRadius 200, inRadius 25 and distance 200 - 25 - 2 = 173.
            outRadius = (width > height ? height : width) / 2 - PADDING;
            inRadius = outRadius / 8;
            outX = width / 2;
            outY = height / 2;
            distance = outRadius - inRadius - STROKEN_WIDTH / 2;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            circlePaint.setStyle(Paint.Style.FILL);
            // The rectangle runs from the centre line down to twice outY and across to three times
            // outX, so it covers the bottom half below the disk's centre.
            canvas.drawRect(0, outY, outX * 3, outY * 2, ringPaint);
            canvas.drawCircle(outX, outY, outRadius, ringPaint);
            // Angle 0 puts the small disk straight above the centre, and larger angles move it
            // clockwise. At 90 degrees with distance 173, sin gives 1 and cos gives 0, so it sits
            // 173 pixels right of centre.
            inX = outX + distance * (float) Math.sin(currentPoint.angle / 360 * 2 * Math.PI);
            inY = outY - distance * (float) Math.cos(currentPoint.angle / 360 * 2 * Math.PI);
            canvas.drawCircle(inX, inY, inRadius, circlePaint);

            Bitmap bitmap;

            // The icon is decoded and doubled in size during each draw, then centred on outX and
            // outY.
            bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.stationset_btn_a_list_0);
            Matrix matrix = new Matrix();
            matrix.postScale(2.0f, 2.0f);
            Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            canvas.drawBitmap(bmp, outX - bmp.getWidth() / 2, outY - bmp.getHeight() / 2, null);

        }

        public void startAnimation() {
            // Angles are interpolated linearly between the start and end points: 0 to 360 with
            // fraction 0.25 gives 90.
            valueAnimator = ValueAnimator.ofObject(new TypeEvaluator() {
                @Override
                public Object evaluate(float fraction, Object startValue, Object endValue) {
                    CirclePoint startPoint = (CirclePoint) startValue;
                    CirclePoint endPoint = (CirclePoint) endValue;

                    float angle = (startPoint.angle + (endPoint.angle - startPoint.angle) * fraction);
                    return new CirclePoint(angle);
                }
            }, new CirclePoint(0), new CirclePoint(360));

            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each animated value becomes the current point, and invalidate requests the
                    // next onDraw.
                    currentPoint = (CirclePoint) animation.getAnimatedValue();
                    invalidate();
                }
            });
            // INFINITE repeats forever, and a duration of 1000 ms makes one full 0-to-360 turn
            // per second.
            valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            valueAnimator.setDuration(1000);
            valueAnimator.start();
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            // Turns only while the screen shows: cancelled when it is left or closed, so it no
            // longer redraws or holds the screen, and started again when it comes back.
            if (visibility != VISIBLE) {
                // The isStarted check keeps a running animation from being restarted when the view
                // becomes visible again.
                valueAnimator.cancel();
            } else if (!valueAnimator.isStarted()) {
                valueAnimator.start();
            }
        }

        /**
         * Holds an angle in degrees, so ValueAnimator.ofObject can animate it through the
         * evaluator above.
         */
        private class CirclePoint {
            float angle;

            public CirclePoint(float angle) {
                this.angle = angle;
            }
        }
    }

    /**
     * Draws three rings centred on the bottom middle of the screen, each with a label.
     * DeviceMarksView places devices against these rings.
     */
    class SignalRingsView extends View {
        Paint paint;
        Paint paint2;
        Paint paint3;
        Paint paintext;
        Paint paindev;
        Paint paintpoint;

        public SignalRingsView(Context context) {
            super(context);
            Log.e("ed", "111111111111");
            paint = new Paint();
            paint.setColor(Color.parseColor("#2828ff"));
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(3);

            paint2 = new Paint();
            paint2.setColor(Color.parseColor("#9393ff"));
            paint2.setStrokeJoin(Paint.Join.ROUND);
            paint2.setStrokeCap(Paint.Cap.ROUND);
            paint2.setStrokeWidth(3);


            paint3 = new Paint();
            paint3.setColor(Color.parseColor("#ceceff"));
            paint3.setStrokeJoin(Paint.Join.ROUND);
            paint3.setStrokeCap(Paint.Cap.ROUND);
            paint3.setStrokeWidth(3);


            paintext = new Paint();
            paintext.setColor(Color.parseColor("#FFFFFF"));
            paintext.setAntiAlias(true);
            paintext.setTextSize(getResources().getDisplayMetrics().density * 16);
            paintext.setStrokeWidth(3);

            paindev = new Paint();
            paindev.setColor(Color.parseColor("#FFFFFF"));
            paindev.setAntiAlias(true);
            paindev.setTextSize(getResources().getDisplayMetrics().density * 12);
            paindev.setStrokeWidth(3);

            paintpoint = new Paint();
            paintpoint.setColor(Color.parseColor("#00BBFF"));
            paintpoint.setAntiAlias(true);
            paintpoint.setTextSize(getResources().getDisplayMetrics().density * 12);
            paintpoint.setStrokeWidth(3);
        }

        @Override
        protected void onDraw(Canvas canvas) {


            Log.e("ed", "######Bluce bug device---------");

            // three signal rings centred at the bottom middle of the screen
            cx = (int) Commomparms.screen_width / 2;
            cy = (int) Commomparms.screen_hight;

            // Radii are 80, 64 and 48 hightinterval units. For a 1920 height (19) they are 1520,
            // 1216 and 912. DeviceMarksView's bands use the same 48/64/80 limits.
            weekradius = hightinterval * 80;
            canvas.drawCircle(cx, cy, (int) weekradius, paint3);
            // Each label sits right of centre, by a third, a quarter and an eighth of the width
            // for the outer, middle and inner ring. It is a tenth of that ring's radius below the
            // ring's top. For a 1080 by 1920 screen the outer label is at x 900 and y 1920 - 1520
            // + 152 = 552.
            canvas.drawText("弱", cx + (int) Commomparms.screen_width / 3, cy - (int) weekradius + (int) weekradius / 10, paintext);
            canvas.save();
            midradius = hightinterval * 64;
            canvas.drawCircle(cx, cy, (int) midradius, paint2);
            canvas.drawText("中", cx + (int) Commomparms.screen_width / 4, cy - (int) midradius + (int) midradius / 10, paintext);
            canvas.save();
            strongradius = hightinterval * 48;
            canvas.drawCircle(cx, cy, strongradius, paint);
            canvas.drawText("強", cx + (int) Commomparms.screen_width / 8, cy - strongradius + strongradius / 10, paintext);
            canvas.save();

            Paint paint = new Paint();
            Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
            paint.setColor(Color.BLACK);
            float textSize = 36;
            paint.setTextSize(textSize);
            paint.getFontMetrics(fontMetrics);
            Log.e("ed", "Bluce bug device---------");

        }

    }


    /**
     * The device overlay. A new one is created for every rssi update, and each draw rebuilds the
     * band lists from the shared CloudParameter lists. It places every banded device as a labelled
     * dot against the rings, then replaces the RecyclerView's adapter with copies of the bands.
     */
    class DeviceMarksView extends View {
        Paint paintpoint;

        public DeviceMarksView(Context context) {
            super(context);
            Log.e("ed", "2222222222");
            paintpoint = new Paint();
            paintpoint.setColor(Color.parseColor("#00BBFF"));
            paintpoint.setAntiAlias(true);
            paintpoint.setTextSize(getResources().getDisplayMetrics().density * 12);
            paintpoint.setStrokeWidth(3);

        }

        @Override
        protected void onDraw(Canvas canvas) {


            Log.e("ed", "=====Bluce bug device---------");

            for (int i = CloudParameter.btlist.size() - 1; i >= 0; i--) {
                Log.e("ed", "######CloudParameter.btlist[" + i + "]=" + CloudParameter.btlist.get(i));


            }
            // sort devices into strong / middle / weak bands by rssi
            for (int i = CloudParameter.btrsslist.size() - 1; i >= 0; i--) {
                Log.e("ed", "######CloudParameter.btrsslist[" + i + "]=" + CloudParameter.btrsslist.get(i));

                if (Integer.valueOf(CloudParameter.btrsslist.get(i)) <= 48) {
                    stranglist.add(CloudParameter.btlist.get(i));
                    strangArray = new String[stranglist.size()];
                    stranglist.toArray(strangArray);

                    strangbrsslist.add(CloudParameter.btrsslist.get(i));
                    strangbrssArray = new String[strangbrsslist.size()];
                    strangbrsslist.toArray(strangbrssArray);


                } else if (Integer.valueOf(CloudParameter.btrsslist.get(i)) > 48 && Integer.valueOf(CloudParameter.btrsslist.get(i)) <= 64) {
                    middlelist.add(CloudParameter.btlist.get(i));
                    middleArray = new String[middlelist.size()];
                    middlelist.toArray(middleArray);

                    middlebrsslist.add(CloudParameter.btrsslist.get(i));
                    middlebrssArray = new String[middlebrsslist.size()];
                    middlebrsslist.toArray(middlebrssArray);
                } else if (Integer.valueOf(CloudParameter.btrsslist.get(i)) > 64 && Integer.valueOf(CloudParameter.btrsslist.get(i)) < 80) {
                    weaklist.add(CloudParameter.btlist.get(i));
                    weakArray = new String[weaklist.size()];
                    weaklist.toArray(weakArray);

                    weakbrsslist.add(CloudParameter.btrsslist.get(i));
                    weakbrssArray = new String[weakbrsslist.size()];
                    weakbrsslist.toArray(weakbrssArray);
                }


            }




            Log.e("ed", "samedev=" + samedev);
            Log.e("ed", "stranglist.size()=" + stranglist.size());
            Log.e("ed", "middlelist.size()=" + middlelist.size());
            Log.e("ed", "weaklist.size()=" + weaklist.size());
            Log.e("ed", "strangbrsslist.size()=" + strangbrsslist.size());
            Log.e("ed", "middlebrsslist.size()=" + middlebrsslist.size());
            Log.e("ed", "weakbrsslist.size()=" + weakbrsslist.size());

            if (stranglist != null && stranglist.size() != 0) {
                for (int i = stranglist.size() - 1; i >= 0; i--) {
                    Log.e("ed", "=====stranglist[" + i + "]=" + stranglist.get(i));
                }
                for (int i = strangbrsslist.size() - 1; i >= 0; i--) {
                    Log.e("ed", "=====strangbrsslist[" + i + "]=" + strangbrsslist.get(i));
                }
            }

            if (middlelist != null && middlelist.size() != 0) {
                for (int i = middlelist.size() - 1; i >= 0; i--) {
                    Log.e("ed", "=====middlelist[" + i + "]=" + middlelist.get(i));
                }
                for (int i = middlebrsslist.size() - 1; i >= 0; i--) {
                    Log.e("ed", "=====middlebrsslist[" + i + "]=" + middlebrsslist.get(i));
                }
            }

            if (weaklist != null && weaklist.size() != 0) {
                for (int i = weaklist.size() - 1; i >= 0; i--) {
                    Log.e("ed", "=====weaklist[" + i + "]=" + weaklist.get(i));
                }
                for (int i = weakbrsslist.size() - 1; i >= 0; i--) {
                    Log.e("ed", "=====weakbrsslist[" + i + "]=" + weakbrsslist.get(i));
                }
            }


            Log.e("ed", "----stranglist.size()=" + stranglist.size());
            Log.e("ed", "----middlelist.size()=" + middlelist.size());
            Log.e("ed", "----weaklist.size()=" + weaklist.size());
            Log.e("ed", "----strangbrsslist.size()=" + strangbrsslist.size());
            Log.e("ed", "----middlebrsslist.size()=" + middlebrsslist.size());
            Log.e("ed", "----weakbrsslist.size()=" + weakbrsslist.size());
            Log.e("ed", "====stranglist.size()=" + stranglist.size());

            Log.e("ed", "eeeestranglist.size()=" + stranglist.size());


            Paint paint = new Paint();
            Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
            paint.setTextSize(36);
            paint.getFontMetrics(fontMetrics);
            // Each band is laid out the same way, and every band divides strongradius by its own
            // size for the sideways step. Larger rssi values sit higher above the bottom centre,
            // matching the ring radii of 48, 64 and 80 height units.
            if (stranglist != null && stranglist.size() != 0) {
                Log.e("ed", "111111111111111111stranglist.size=" + stranglist.size());

                for (int i = stranglist.size() - 1; i >= 0; i--) {


                    int widthinter = strongradius / (stranglist.size());

                    String str = stranglist.get(i);
                    int rssi = Integer.valueOf(strangbrsslist.get(i));


                    // With an even count, index 0 goes one step right, 1 one step left, 2 two
                    // steps right, and so on. With an odd count, index 0 sits on the centre line,
                    // odd indexes go right and even ones left. Only indexes up to 5, or 6 for an
                    // odd count, have a placement.
                    if (strangbrsslist.size() % 2 == 0) {
                        x_point = cx;
                        if (i == 0) {
                            x_point = cx + widthinter;
                            // y is the bottom minus hightinterval times the rssi less a small
                            // index offset. With hightinterval 19, a bottom at 1920 and rssi 40 at
                            // index 0, y is 1920 - 19 * 38 = 1198.
                            y_point = cy - hightinterval * (rssi - 0 - 2);
                        } else if (i == 2) {
                            x_point = cx + widthinter * 2;
                            y_point = cy - hightinterval * (rssi - 0 - 4);
                        } else if (i == 4) {
                            x_point = cx + widthinter * 3;
                            y_point = cy - hightinterval * (rssi - 0 - 6);
                        }

                        if (i == 1) {
                            x_point = cx - widthinter;
                            y_point = cy - hightinterval * (rssi - 0 - 2);
                        } else if (i == 3) {
                            x_point = cx - widthinter * 2;
                            y_point = cy - hightinterval * (rssi - 0 - 4);
                        } else if (i == 5) {
                            x_point = cx - widthinter * 3;
                            y_point = cy - hightinterval * (rssi - 0 - 6);
                        }

                    } else {
                        if (i == 0) {
                            x_point = cx;
                            y_point = cy - hightinterval * (rssi - 0 - 2);
                        } else if (i == 2) {
                            x_point = cx - widthinter * 1;
                            y_point = cy - hightinterval * (rssi - 0 - 4);
                        } else if (i == 4) {
                            x_point = cx - widthinter * 2;
                            y_point = cy - hightinterval * (rssi - 0 - 6);
                        } else if (i == 6) {
                            x_point = cx - widthinter * 3;
                            y_point = cy - hightinterval * (rssi - 0 - 8);
                        }


                        if (i == 1) {
                            x_point = cx + widthinter * 1;
                            y_point = cy - hightinterval * (rssi - 0 - 4);
                        } else if (i == 3) {
                            x_point = cx + widthinter * 2;
                            y_point = cy - hightinterval * (rssi - 0 - 6);
                        } else if (i == 5) {
                            x_point = cx + widthinter * 3;
                            y_point = cy - hightinterval * (rssi - 0 - 8);
                        }


                    }
                    Log.e("ed", "11111event x_point=" + x_point);
                    Log.e("ed", "11111event y_point=" + y_point);
                    paint.setColor(Color.BLACK);
                    // The black box pads the text by 5 pixels and reaches left by the font's top
                    // metric, which is negative, to make room for the dot. The dot of radius 10 is
                    // drawn left of and above the text's start.
                    canvas.drawRect(x_point - 5 + (int) fontMetrics.top, y_point + fontMetrics.top - 5,
                            x_point + paint.measureText(str) + 5, y_point + fontMetrics.bottom + 5, paint);
                    paint.setColor(Color.WHITE);
                    canvas.drawText(str, x_point, y_point, paint);
                    canvas.drawCircle(x_point + (int) fontMetrics.top / 2, y_point + (int) fontMetrics.top / 3, 10, paintpoint);

                }
            }

            if (middlelist != null && middlelist.size() != 0) {
                Log.e("ed", "2222222222222middlelist.size=" + middlelist.size());

                for (int i = middlelist.size() - 1; i >= 0; i--) {


                    int widthinter = strongradius / (middlelist.size());

                    String str = middlelist.get(i);
                    int rssi = Integer.valueOf(middlebrsslist.get(i));



                    if (middlebrsslist.size() % 2 == 0) {
                        x_point = cx;
                        if (i == 0) {
                            x_point = cx + widthinter;
                            y_point = cy - hightinterval * (rssi - 0 - 2);
                        } else if (i == 2) {
                            x_point = cx + widthinter * 2;
                            y_point = cy - hightinterval * (rssi - 0 - 4);
                        } else if (i == 4) {
                            x_point = cx + widthinter * 3;
                            y_point = cy - hightinterval * (rssi - 0 - 6);
                        }

                        if (i == 1) {
                            x_point = cx - widthinter;
                            y_point = cy - hightinterval * (rssi - 0 - 2);
                        } else if (i == 3) {
                            x_point = cx - widthinter * 2;
                            y_point = cy - hightinterval * (rssi - 0 - 4);
                        } else if (i == 5) {
                            x_point = cx - widthinter * 3;
                            y_point = cy - hightinterval * (rssi - 0 - 6);
                        }

                    } else {
                        if (i == 0) {
                            x_point = cx;
                            y_point = cy - hightinterval * (rssi - 0 - 2);
                        } else if (i == 2) {
                            x_point = cx - widthinter * 1;
                            y_point = cy - hightinterval * (rssi - 0 - 4);
                        } else if (i == 4) {
                            x_point = cx - widthinter * 2;
                            y_point = cy - hightinterval * (rssi - 0 - 6);
                        } else if (i == 6) {
                            x_point = cx - widthinter * 3;
                            y_point = cy - hightinterval * (rssi - 0 - 8);
                        }


                        if (i == 1) {
                            x_point = cx + widthinter * 1;
                            y_point = cy - hightinterval * (rssi - 0 - 4);
                        } else if (i == 3) {
                            x_point = cx + widthinter * 2;
                            y_point = cy - hightinterval * (rssi - 0 - 6);
                        } else if (i == 5) {
                            x_point = cx + widthinter * 3;
                            y_point = cy - hightinterval * (rssi - 0 - 8);
                        }


                    }


                    Log.e("ed", "22222event x_point=" + x_point);
                    Log.e("ed", "22222event y_point=" + y_point);
                    paint.setColor(Color.BLACK);
                    canvas.drawRect(x_point - 5 + (int) fontMetrics.top, y_point + fontMetrics.top - 5,
                            x_point + paint.measureText(str) + 5, y_point + fontMetrics.bottom + 5, paint);
                    paint.setColor(Color.WHITE);
                    canvas.drawText(str, x_point, y_point, paint);
                    canvas.drawCircle(x_point + (int) fontMetrics.top / 2, y_point + (int) fontMetrics.top / 3, 10, paintpoint);

                }
            }

            Log.e("ed", "stranglist.size()=" + stranglist.size());
            Log.e("ed", "middlelist.size()=" + middlelist.size());
            Log.e("ed", "weaklist.size()=" + weaklist.size());
            Log.e("ed", "strangbrsslist.size()=" + strangbrsslist.size());
            Log.e("ed", "middlebrsslist.size()=" + middlebrsslist.size());
            Log.e("ed", "weakbrsslist.size()=" + weakbrsslist.size());


            if (weaklist != null && weaklist.size() != 0) {
                Log.e("ed", "3333333333333333weaklist.size()=" + weaklist.size());

                for (int i = weaklist.size() - 1; i >= 0; i--) {


                    int widthinter = strongradius / (weaklist.size());

                    String str = weaklist.get(i);
                    int rssi = Integer.valueOf(weakbrsslist.get(i));

                    Log.e("ed", "str=" + str + " rssi=" + rssi);

                    if (weakbrsslist.size() % 2 == 0) {
                        x_point = cx;
                        if (i == 0) {
                            x_point = cx + widthinter * 1;
                            y_point = cy - hightinterval * (rssi - 0 - 2);
                        } else if (i == 2) {
                            x_point = cx + widthinter * 2;
                            y_point = cy - hightinterval * (rssi - 0 - 4);
                        } else if (i == 4) {
                            x_point = cx + widthinter * 3;
                            y_point = cy - hightinterval * (rssi - 0 - 6);
                        }

                        if (i == 1) {
                            x_point = cx - widthinter * 1;
                            y_point = cy - hightinterval * (rssi - 0 - 2);
                        } else if (i == 3) {
                            x_point = cx - widthinter * 2;
                            y_point = cy - hightinterval * (rssi - 0 - 4);
                        } else if (i == 5) {
                            x_point = cx - widthinter * 3;
                            y_point = cy - hightinterval * (rssi - 0 - 6);
                        }

                    } else {
                        if (i == 0) {
                            x_point = cx;
                            y_point = cy - hightinterval * (rssi - 0 - 2);
                        } else if (i == 2) {
                            x_point = cx - widthinter * 1;
                            y_point = cy - hightinterval * (rssi - 0 - 4);
                        } else if (i == 4) {
                            x_point = cx - widthinter * 2;
                            y_point = cy - hightinterval * (rssi - 0 - 6);
                        } else if (i == 6) {
                            x_point = cx - widthinter * 3;
                            y_point = cy - hightinterval * (rssi - 0 - 8);
                        }


                        if (i == 1) {
                            x_point = cx + widthinter * 1;
                            y_point = cy - hightinterval * (rssi - 0 - 4);
                        } else if (i == 3) {
                            x_point = cx + widthinter * 2;
                            y_point = cy - hightinterval * (rssi - 0 - 6);
                        } else if (i == 5) {
                            x_point = cx + widthinter * 3;
                            y_point = cy - hightinterval * (rssi - 0 - 8);
                        }


                    }
                    Log.e("ed", "33333event x_point=" + x_point);
                    Log.e("ed", "33333event y_point=" + y_point);
                    paint.setColor(Color.BLACK);
                    canvas.drawRect(x_point - 5 + (int) fontMetrics.top, y_point + fontMetrics.top - 5,
                            x_point + paint.measureText(str) + 5, y_point + fontMetrics.bottom + 5, paint);
                    paint.setColor(Color.WHITE);
                    canvas.drawText(str, x_point, y_point, paint);
                    canvas.drawCircle(x_point + (int) fontMetrics.top / 2, y_point + (int) fontMetrics.top / 3, 10, paintpoint);

                }
            }




            // The copies go to the adapter, because the band lists are cleared below.
            newstranglist = new ArrayList(stranglist);
            newmiddlelist = new ArrayList(middlelist);
            newweaklist = new ArrayList(weaklist);
            newstrangbrsslist = new ArrayList(strangbrsslist);
            newmiddlebrsslist = new ArrayList(middlebrsslist);
            newweakbrsslist = new ArrayList(weakbrsslist);



            // onDraw already runs on the UI thread, so runOnUiThread runs this at once. The
            // RecyclerView gets a new adapter and layout manager on every draw.
            runOnUiThread(new Runnable() {
                public void run() {
                    MainActivityListAdapter adapter=new MainActivityListAdapter(newstranglist,newmiddlelist,newweaklist,newstrangbrsslist,newmiddlebrsslist,newweakbrsslist);
                    recyclerView.setAdapter(adapter);
                    recyclerView.setLayoutManager(new LinearLayoutManager(middlestationmap.this));
                }
            });

            // Cleared so that the next draw builds the bands again from the shared lists instead
            // of adding the same devices a second time.
            stranglist.clear();
            middlelist.clear();
            weaklist.clear();
            strangbrsslist.clear();
            middlebrsslist.clear();
            weakbrsslist.clear();

        }

    }

}
