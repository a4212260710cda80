/*
 * Shows a water filter's capacity, remaining share, unit, battery level and a date, all read over
 * Bluetooth LE, with a drawer of actions. onCreate sizes the views from screen-size fractions,
 * picks the drawer rows by CloudParameter.usermode and sends the first read. mGattUpdateReceiver
 * handles each ACTION_DATA_AVAILABLE by whichever CloudParameter flag is set. It clears that flag
 * and sends the next request in turn: capacity, used amount, unit, power, then a date. Parsed
 * values sit in fields and CloudParameter statics that onResume, the background runnables and the
 * sRunnable blink loop also read. Drawer rows unregister the receiver before leaving, and onResume
 * registers it again.
 */
package src.filter.iwater;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity holds both the view references and the device readings. totalwater stays null until
 * the first capacity reply is parsed, and the read chain only advances while mGattUpdateReceiver
 * is registered, which happens in onResume.
 */
public class Waterside extends AppCompatActivity {


    WaveView waveView;
    ImageView waterempty;
    ImageView icwater;
    ImageView refresh;
    ImageView calen;
    ImageView batteryimg;
    TextView toolbar_title;
    TextView nowcapcity;
    TextView Remaining;
    TextView ca;
    TextView nowpercent;
    TextView date;
    TextView filter;
    TextView day;
    TextView nowunit;
    TextView powercount;
    View vline;
    LinearLayout cadate;
    LinearLayout undate;
    AlertDialog alertDialog;
    AlertDialog passwordialog;

    EditText programmerText;


    /**
     * Colour, given as a hex string with an alpha byte, and width that onCreate passes together to
     * waveView.setBorder.
     */
    private int mBorderColor = Color.parseColor("#44FFFFFF");
    private int mBorderWidth = 0;
    /**
     * Top offsets chosen in onCreate from the screen height. Screens taller than 1920 px get the
     * larger fraction, so spacing grows on tall displays.
     */
    double camagtop;
    double vlmagtop;
    double vlmagbottom;
    double icmagtop;
    private WaveHelper mWaveHelper;
    /**
     * Readings kept as BigInteger, each parsed from eight hex characters of a reply, so the 32-bit
     * value is never negative. remainwater is totalwater minus usedwater and drops below zero when
     * more is used than the total. totalwater is null until the first capacity reply.
     */
    BigInteger totalwater;
    BigInteger usedwater;
    BigInteger remainwater;
    String regday;
    String makeday;
    LinearLayout logout;
    /**
     * Static, so they outlive a single instance. itemDAO is rebuilt on every onCreate, and row 1
     * is the record that holds the stored account, password and address.
     */
    static Item item1;
    static ItemDAO itemDAO;
    /**
     * Low-state flags set by the power and remaining-percentage readings and set again in onResume
     * from the stored CloudParameter values. sRunnable reads them each second to decide what
     * blinks.
     */
    boolean batterylow = false;
    boolean waterlow = false;
    /**
     * istouch is shared by every drawer listener: only one ACTION_DOWN acts until the next
     * ACTION_UP or ACTION_CANCEL, so a press cannot start two activities or send twice.
     */
    boolean istouch = false;
    /**
     * Blink phases flipped by sRunnable on each tick. false means the current tick hides the view
     * and true means it shows it.
     */
    boolean batteryblink = false;
    boolean waterblink = false;

    Thread thread;
    /**
     * Makes the cloud requests for memberinfoThread and uploadwater, which both run on worker
     * threads. mJSONObject and upwaterObject hold their replies.
     */
    DeviceTranscation mtranscation;
    JSONObject mJSONObject;
    JSONObject upwaterObject;
    String msg;

    private Toolbar toolbar;
    private DrawerLayout mDrawerLayout;

    private ActionBarDrawerToggle mActionBarDrawerToggle;

    LinearLayout deviceinfo;
    LinearLayout settinginfo;
    LinearLayout setting;
    LinearLayout record;
    LinearLayout deviceinfof;
    LinearLayout backscan;
    TextView devname;
    LinearLayout middlestation;

    /**
     * Hex form of the name typed in the rename dialog. Its length divided by two gives the byte
     * count written into CloudParameter.writedev.
     */
    String wdevnamehex;
    /**
     * Shown by onCreate and by the refresh button. The date branches of the receiver dismiss it,
     * so it stays up until the read chain reaches its last step.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waterside);

        Log.e("Waterside", "ACloudParameter.emailcld=" + CloudParameter.emailcld);
        // itemDAO is static, so the drawer listeners, the disconnect dialog and memberinfoThread
        // all use the instance made here.
        itemDAO = new ItemDAO(getApplicationContext());
        mtranscation = new DeviceTranscation();

        waveView = (WaveView) findViewById(R.id.wave);
        waterempty = (ImageView) findViewById(R.id.waterempty);
        icwater = (ImageView) findViewById(R.id.icwater);
        vline = findViewById(R.id.vline);
        cadate = (LinearLayout) findViewById(R.id.cadate);
        undate = (LinearLayout) findViewById(R.id.undate);
        nowcapcity = (TextView) findViewById(R.id.nowcapcity);
        Remaining = (TextView) findViewById(R.id.Remaining);
        ca = (TextView) findViewById(R.id.ca);
        nowpercent = (TextView) findViewById(R.id.nowpercent);
        day = (TextView) findViewById(R.id.day);
        date = (TextView) findViewById(R.id.date);
        batteryimg = (ImageView) findViewById(R.id.batteryimg);
        refresh = (ImageView) findViewById(R.id.refresh);
        calen = (ImageView) findViewById(R.id.calen);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        filter = (TextView) findViewById(R.id.filter);
        nowunit = (TextView) findViewById(R.id.nowunit);
        powercount = (TextView) findViewById(R.id.powercount);
        // Font size from 3% of each screen dimension, passed to CloudParameter.SetTextSize. On a
        // 1080 × 1920 screen the int casts turn 32.4 and 57.6 into 32 and 57. Nine text views
        // share the result, and powercount gets a 2.5% variant below.
        float fontsize1 = CloudParameter.SetTextSize("text", (int) (Commomparms.screen_width * 0.03), (int) (Commomparms.screen_hight * 0.03));
        nowcapcity.setTextSize(fontsize1);
        Remaining.setTextSize(fontsize1);
        ca.setTextSize(fontsize1);
        nowpercent.setTextSize(fontsize1);
        day.setTextSize(fontsize1);
        date.setTextSize(fontsize1);
        toolbar_title.setTextSize(fontsize1);
        filter.setTextSize(fontsize1);
        nowunit.setTextSize(fontsize1);
        float fontsize2 = CloudParameter.SetTextSize("text", (int) (Commomparms.screen_width * 0.025), (int) (Commomparms.screen_hight * 0.025));
        powercount.setTextSize(fontsize2);
        /************水位佈局開始*******************/
        double wmagleft = Commomparms.screen_width * 0.103;
        double wmagright = Commomparms.screen_width * 0.103;
        double wmagtop = Commomparms.screen_hight * 0.101;
        double wmagbottom = Commomparms.screen_hight * 0.184;
        // The copy through MarginLayoutParams keeps the view's width and height but drops any
        // RelativeLayout rules from the XML, so each needed rule is added again. The same params
        // object goes to waveView and waterempty, so both views share one position and size.
        ViewGroup.MarginLayoutParams waveLayoutParams1 = new ViewGroup.MarginLayoutParams(waveView.getLayoutParams());
        waveLayoutParams1.setMargins((int) wmagleft, (int) wmagtop, (int) wmagright, (int) wmagbottom);
        RelativeLayout.LayoutParams waveLayoutParams = new RelativeLayout.LayoutParams(waveLayoutParams1);
        waveLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        waveView.setLayoutParams(waveLayoutParams);
        waterempty.setLayoutParams(waveLayoutParams);
        waveView.setBorder(mBorderWidth, mBorderColor);
        Log.e("ed", "setWaterLevelRatio=" + waveView.getWaterLevelRatio());
        // The helper wraps waveView. onResume starts it, onPause cancels it, and the used-amount
        // step of the read chain replaces it with a new one after each reply.
        mWaveHelper = new WaveHelper(waveView);
        /************水位佈局結束*******************/
        /*****************分隔線***************/
        double vlheight = Commomparms.screen_hight * 0.9;
        ViewGroup.LayoutParams LayoutParams5 = vline.getLayoutParams();
        LayoutParams5.height = (int) vlheight;
        vline.setLayoutParams(LayoutParams5);

        // Screens taller than 1920 px get 0.125 of the height as the top offset instead of 0.075.
        if (Commomparms.screen_hight > 1920) {
            vlmagtop = Commomparms.screen_hight * 0.125;
            vlmagbottom = Commomparms.screen_hight * 0.06;
        } else {
            vlmagtop = Commomparms.screen_hight * 0.075;
            vlmagbottom = Commomparms.screen_hight * 0.02;
        }

        double vlbottom = Commomparms.screen_hight * 0.06;
        ViewGroup.MarginLayoutParams viewLayoutParams1 = new ViewGroup.MarginLayoutParams(vline.getLayoutParams());
        // Left and right margins are kept from the inflated layout, and only the top and bottom
        // change. On a 1920 px screen, which is not above the threshold, the top is 144 px and the
        // bottom 115 px.
        viewLayoutParams1.setMargins(viewLayoutParams1.leftMargin, (int) vlmagtop, viewLayoutParams1.rightMargin, (int) vlbottom);
        RelativeLayout.LayoutParams viewLayoutParams = new RelativeLayout.LayoutParams(viewLayoutParams1);
        // BELOW waterempty hangs the divider under the drop image, and CENTER_HORIZONTAL centres
        // it.
        viewLayoutParams.addRule(RelativeLayout.BELOW, R.id.waterempty);
        viewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        vline.setLayoutParams(viewLayoutParams);
        /*****************分隔線結束***************/
        /**************已用容量佈局開始*******************/
        if (Commomparms.screen_hight > 1920) {
            camagtop = Commomparms.screen_hight * 0.125;
        } else {
            camagtop = Commomparms.screen_hight * 0.075;
        }

        ViewGroup.MarginLayoutParams calayoutParams1 = new ViewGroup.MarginLayoutParams(cadate.getLayoutParams());
        calayoutParams1.setMargins(calayoutParams1.leftMargin, (int) camagtop, calayoutParams1.rightMargin, calayoutParams1.bottomMargin);
        RelativeLayout.LayoutParams calayoutParams = new RelativeLayout.LayoutParams(calayoutParams1);
        calayoutParams.addRule(RelativeLayout.BELOW, R.id.waterempty);
        cadate.setLayoutParams(calayoutParams);
        /**************已用容量佈局結束*******************/
        /**************剩餘容量佈局開始*******************/
        double un2 = Commomparms.screen_hight * 0.035;
        ViewGroup.MarginLayoutParams unlayoutParams1 = new ViewGroup.MarginLayoutParams(undate.getLayoutParams());
        unlayoutParams1.setMargins(unlayoutParams1.leftMargin, (int) un2, unlayoutParams1.rightMargin, unlayoutParams1.bottomMargin);
        RelativeLayout.LayoutParams unlayoutParams = new RelativeLayout.LayoutParams(unlayoutParams1);
        unlayoutParams.addRule(RelativeLayout.BELOW, R.id.cadate);
        undate.setLayoutParams(unlayoutParams);
        /**************剩餘容量佈局結束*******************/
        /**************ICON佈局開始*******************/
        if (Commomparms.screen_hight > 1920) {
            icmagtop = Commomparms.screen_hight * 0.135;
        } else {
            icmagtop = Commomparms.screen_hight * 0.085;
        }

        // Battery icon offset of 3.5% of the width and 8% of the height, giving 37 px and 153 px
        // on 1080 × 1920. No rule is added, so the icon sits at the parent's top-left plus these
        // margins.
        double ic2 = Commomparms.screen_hight * 0.08;
        double ic1 = Commomparms.screen_width * 0.035;
        ViewGroup.MarginLayoutParams iclayoutParams1 = new ViewGroup.MarginLayoutParams(batteryimg.getLayoutParams());
        iclayoutParams1.setMargins((int) ic1, (int) ic2, iclayoutParams1.rightMargin, iclayoutParams1.bottomMargin);
        RelativeLayout.LayoutParams iclayoutParams = new RelativeLayout.LayoutParams(iclayoutParams1);
        batteryimg.setLayoutParams(iclayoutParams);
        /**************ICON佈局結束*******************/
        /**************單位佈局開始*******************/
        ViewGroup.MarginLayoutParams textViewLayoutParams12 = new ViewGroup.MarginLayoutParams(nowunit.getLayoutParams());
        textViewLayoutParams12.setMargins(textViewLayoutParams12.leftMargin, textViewLayoutParams12.topMargin, textViewLayoutParams12.rightMargin, textViewLayoutParams12.bottomMargin);
        RelativeLayout.LayoutParams textViewLayoutParam = new RelativeLayout.LayoutParams(textViewLayoutParams12);
        textViewLayoutParam.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.nowcapcity);
        textViewLayoutParam.addRule(RelativeLayout.RIGHT_OF, R.id.nowcapcity);
        nowunit.setLayoutParams(textViewLayoutParam);
        /**************單位佈局結束*******************/
        /***********重新整理**********************/
        double filimagtop = Commomparms.screen_hight * 0.040;
        double filimagright = Commomparms.screen_width * 0.035;
        ViewGroup.MarginLayoutParams filimgLayoutParams1 = new ViewGroup.MarginLayoutParams(refresh.getLayoutParams());
        filimgLayoutParams1.setMargins(filimgLayoutParams1.leftMargin, (int) filimagtop, (int) filimagright, filimgLayoutParams1.bottomMargin);
        RelativeLayout.LayoutParams filimgLayoutParams = new RelativeLayout.LayoutParams(filimgLayoutParams1);
        filimgLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        refresh.setLayoutParams(filimgLayoutParams);
        /***********重新整理end**********************/

        if (CloudParameter.usermode) {
            // onCreate already runs on the UI thread, so runOnUiThread runs this at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    day.setText("註冊日期");
                }
            });
        }


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title shows the device name kept in CloudParameter. The rename dialog changes that
        // name and updates the title itself.
        toolbar_title.setText(CloudParameter.mache_namecld);
        Log.e("ed", "1CloudParameter.mache_namecld=" + CloudParameter.mache_namecld);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mActionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.open, R.string.close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        // With the drawer indicator off, the toggle shows the custom menu icon. The
        // toolbar.setNavigationOnClickListener call below installs the click handler that opens or
        // closes the start drawer.
        mActionBarDrawerToggle.setDrawerIndicatorEnabled(false);
        mActionBarDrawerToggle.setHomeAsUpIndicator(R.mipmap.main_btn_a_menu);
        mActionBarDrawerToggle.syncState();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                } else {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
            }
        });


        // Refresh restarts the read chain at the capacity step. The isreadwaterdev branch of
        // mGattUpdateReceiver handles the next data broadcast, and the chain ends in a date branch
        // that dismisses this progress dialog.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog = ProgressDialog.show(Waterside.this, "Please Wait", "Loading", true);}
                });


                CloudParameter.isreadwaterdev = true;
                CloudParameter.mBluetoothLeService.sendnotify();


            }
        });

        // Eight drawer rows each get their own touch listener, and all of them share the istouch
        // gate.
        devname = (TextView) findViewById(R.id.menutext1);
        deviceinfo = (LinearLayout) findViewById(R.id.menu1);
        deviceinfo.setOnTouchListener(new devinfoListener());
        settinginfo = (LinearLayout) findViewById(R.id.menu2);
        settinginfo.setOnTouchListener(new settinginfoListener());
        setting = (LinearLayout) findViewById(R.id.menu3);
        setting.setOnTouchListener(new settingListener());
        record = (LinearLayout) findViewById(R.id.menu4);
        record.setOnTouchListener(new recordListener());
        middlestation = (LinearLayout) findViewById(R.id.menu_middle);
        middlestation.setOnTouchListener(new stationListener());
        deviceinfof = (LinearLayout) findViewById(R.id.menu5);
        deviceinfof.setOnTouchListener(new resetListener());
        backscan = (LinearLayout) findViewById(R.id.menu6);
        backscan.setOnTouchListener(new scanListener());
        logout = (LinearLayout) findViewById(R.id.menu7);
        logout.setOnTouchListener(new logoutListener());

        // User mode shows the device-information, setting, record and reset rows. The other mode
        // shows only setting-info, rescan and logout. In user mode middlestation is left as the
        // layout has it until memberinfoThread sets it from the account's limits.
        if (CloudParameter.usermode) {
            Log.e("ed", "usermode+++++");
            deviceinfo.setVisibility(View.VISIBLE);
            settinginfo.setVisibility(View.GONE);
            setting.setVisibility(View.VISIBLE);
            record.setVisibility(View.VISIBLE);
            deviceinfof.setVisibility(View.VISIBLE);
            backscan.setVisibility(View.GONE);
            logout.setVisibility(View.GONE);
        } else {
            Log.e("ed", "other mode+++++");
            middlestation.setVisibility(View.GONE);
            deviceinfo.setVisibility(View.GONE);
            settinginfo.setVisibility(View.VISIBLE);
            setting.setVisibility(View.GONE);
            record.setVisibility(View.GONE);
            deviceinfof.setVisibility(View.GONE);
            backscan.setVisibility(View.VISIBLE);
            logout.setVisibility(View.VISIBLE);
        }

        // Registering the toggle as a drawer listener lets it follow the drawer's open and closed
        // state.
        mDrawerLayout.addDrawerListener(mActionBarDrawerToggle);

        // The member lookup makes database and network calls, so it runs on its own thread and
        // posts its menu changes back with runOnUiThread.
        if (CloudParameter.usermode) {
            thread = new Thread(memberinfoThread);
            thread.start();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = ProgressDialog.show(Waterside.this, "Please Wait", "Loading", true);}
        });


        // Each flag is set before its send so the receiver routes the reply to the right branch.
        // User mode starts at the capacity read. The other mode first runs the isendreadengeerdev
        // step, whose branch then starts the capacity read.
        if (CloudParameter.usermode) {
            Log.e("ed", "==========================");
            CloudParameter.isreadwaterdev = true;
            BluetoothLeService.sendreadwaterdev();

        } else {
            CloudParameter.isendreadengeerdev = true;
            BluetoothLeService.sendendreadengeerdev();
        }

        Log.e("ed", "==============================================");

    }

    /**
     * What this row does depends on the last capacity reading. When totalwater equals 0x000F423F
     * it opens a rename dialog, otherwise it opens the Information screen. totalwater must already
     * be parsed, since intValue is called on it directly.
     */
    private class devinfoListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View pView, MotionEvent pEvent) {
            Log.e("ed", "#######pView=" + pView);
            switch (pEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!istouch) {
                        if (totalwater.intValue() == 0x000F423F) {
                            if (!istouch) {
                                istouch = true;
                                // Stops the sRunnable blink loop; the dialog posts it again when it
                                // closes, since a dialog does not pause this screen.
                                mHandler.removeCallbacksAndMessages(null);
                                Log.e("ed", "!!!!!!!!!!!!!!!!!!!!!");
                                mDrawerLayout.closeDrawers();

                                // The dialog is prefilled with the current device name from
                                // CloudParameter, and the input type keeps the typed text visible.
                                final AlertDialog.Builder builder2 = new AlertDialog.Builder(Waterside.this);
                                View layout2 = getLayoutInflater().inflate(R.layout.wine_programmer_password, null);
                                programmerText = (EditText) layout2.findViewById(R.id.programmerenter);
                                programmerText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                                programmerText.setText(CloudParameter.mache_namecld);
                                builder2.setView(layout2);


                                builder2.setPositiveButton(R.string.enterShow, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {


                                        ((InputMethodManager) getSystemService(
                                        Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                                        // show() returned this dialog into passwordialog, which
                                        // lets both buttons dismiss it explicitly.
                                        passwordialog.dismiss();
                                        CloudParameter.mache_namecld = programmerText.getText().toString();
                                        Log.e("ed", programmerText.getText().toString());
                                        wdevnamehex = CloudParameter.asciiToHex(programmerText.getText().toString());
                                        Log.e("ed", "wdevnamehex=" + wdevnamehex);

                                        // Builds the rename command. The name's hex is counted in
                                        // bytes (hex length / 2) and written as two hex digits: 10
                                        // hex characters give 5, padded to "05". That count
                                        // replaces characters 6–7 of writedev, and the name hex
                                        // overwrites the same number of characters from index 8.
                                        // writedev keeps its length as long as it already reaches
                                        // that far.
                                        String uplengthhex = Integer.toHexString(wdevnamehex.length() / 2);

                                        Log.e("ed", "######uplengthhex=" + uplengthhex);
                                        uplengthhex = uplengthhex.length() < 2 ? "0" + uplengthhex : uplengthhex;

                                        StringBuffer buffer = new StringBuffer(CloudParameter.writedev);
                                        buffer.replace(6, 8, uplengthhex);
                                        buffer.replace(8, 8 + wdevnamehex.length(), wdevnamehex);
                                        CloudParameter.writedev = buffer.toString();
                                        Log.e("ed", "CloudParameter.writedev=" + CloudParameter.writedev);

                                        // iswritedev is raised before sendnotify. The toolbar
                                        // title changes right after, without waiting for any
                                        // device reply.
                                        CloudParameter.iswritedev = true;
                                        CloudParameter.mBluetoothLeService.sendnotify();

                                        toolbar_title.setText(CloudParameter.mache_namecld);
                                        Log.e("ed", "2CloudParameter.mache_namecld=" + CloudParameter.mache_namecld);
                                    }
                                });
                                builder2.setNeutralButton(R.string.Cancel
                                        , new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                ((InputMethodManager) getSystemService(
                                                        Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                                                passwordialog.dismiss();
                                            }
                                        });
                                // Runs for both buttons and for any other way the dialog closes,
                                // so the blink loop restarts after every dismissal.
                                // removeCallbacks first leaves at most one pending run.
                                builder2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        mHandler.removeCallbacks(sRunnable);
                                        mHandler.postDelayed(sRunnable, 1000);
                                    }
                                });
                                passwordialog = builder2.show();


                            }
                        } else {
                            // Unregistering before startActivity means readings that arrive while
                            // Information is in front are not handled here. onResume registers the
                            // receiver again on return.
                            istouch = true;
                            mHandler.removeCallbacksAndMessages(null);
                            Log.e("ed", "!!!!!!!!!!!!!!!!!!!!!");
                            Log.e("ed", "GloudParameter.emailcld=" + CloudParameter.emailcld);
                            unregisterReceiver(mGattUpdateReceiver);
                            Intent intent = new Intent();
                            intent.setClass(Waterside.this, Information.class);
                            startActivity(intent);
                            mDrawerLayout.closeDrawers();
                        }


                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // ACTION_UP, or ACTION_CANCEL when the drawer takes the gesture, reopens the
                    // shared istouch gate. Returning true keeps the gesture for this listener.
                    istouch = false;

            }

            return true;
        }
    }

    /**
     * Shown by onCreate outside user mode. It opens DeviceInformation after unregistering the
     * receiver, the same order the other navigation rows use.
     */
    private class settinginfoListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View pView, MotionEvent pEvent) {
            Log.e("ed", "#######pView=" + pView);
            switch (pEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!istouch) {
                        istouch = true;
                        Log.e("ed", "!!!!!!!!!!!!!!!!!!!!!");

                        unregisterReceiver(mGattUpdateReceiver);
                        Intent intent = new Intent();
                        intent.setClass(Waterside.this, DeviceInformation.class);
                        startActivity(intent);

                        mDrawerLayout.closeDrawers(); //Close Drawer
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    istouch = false;
                    Log.e("ed", "-------------------");
            }
            return true;
        }
    }

    /**
     * Opens Setting. The row is visible in user mode until a 0x000F423F capacity reading or a
     * limits value other than "true" hides it.
     */
    private class settingListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View pView, MotionEvent pEvent) {
            Log.e("ed", "#######");
            switch (pEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!istouch) {
                        istouch = true;
                        Log.e("ed", "!!!!!!!!!!!!!!!!!!!!!");

                        unregisterReceiver(mGattUpdateReceiver);
                        Intent intent = new Intent();
                        intent.setClass(Waterside.this, Setting.class);
                        startActivity(intent);

                        mDrawerLayout.closeDrawers(); //Close Drawer
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    istouch = false;
                    Log.e("ed", "-------------------");
            }
            return true;
        }
    }

    /**
     * Opens Recordlist with the same unregister-then-start order.
     */
    private class recordListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View pView, MotionEvent pEvent) {
            Log.e("ed", "#######");
            switch (pEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!istouch) {
                        istouch = true;
                        Log.e("ed", "!!!!!!!!!!!!!!!!!!!!!");

                        unregisterReceiver(mGattUpdateReceiver);
                        Intent intent = new Intent();
                        intent.setClass(Waterside.this, Recordlist.class);
                        startActivity(intent);

                        mDrawerLayout.closeDrawers(); //Close Drawer
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    istouch = false;
                    Log.e("ed", "-------------------");
            }
            return true;
        }
    }

    /**
     * Sets CloudParameter.midstation before starting the middlestation activity, so the flag is
     * already true when that screen starts.
     */
    private class stationListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View pView, MotionEvent pEvent) {
            Log.e("ed", "#######");
            switch (pEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!istouch) {
                        CloudParameter.midstation = true;
                        istouch = true;
                        Log.e("ed", "!!!!!!!!!!!!!!!!!!!!!");

                        unregisterReceiver(mGattUpdateReceiver);
                        Intent intent = new Intent();
                        intent.setClass(Waterside.this, middlestation.class);
                        startActivity(intent);

                        mDrawerLayout.closeDrawers(); //Close Drawer
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    istouch = false;
                    Log.e("ed", "-------------------");
            }
            return true;
        }
    }

    /**
     * Stays on this screen and only sends the write request. The receiver's iswritewater branch
     * then shows a success dialog and starts the capacity read again so the new values appear.
     */
    private class resetListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View pView, MotionEvent pEvent) {

            switch (pEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!istouch) {
                        istouch = true;
                        Log.e("ed", "!!!!!!!!!!!!!!!!!!!!!");
                        CloudParameter.iswritewater = true;
                        BluetoothLeService.sendwritwater();
                        mDrawerLayout.closeDrawers(); //Close Drawer
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    istouch = false;
                    Log.e("ed", "-------------------");
            }

            return true;
        }
    }

    /**
     * Leaves for BluetoothScan. It disconnects the service, unregisters the receiver and clears
     * usermode, so the next Waterside start takes the non-user branches.
     */
    private class scanListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View pView, MotionEvent pEvent) {

            switch (pEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!istouch) {
                        istouch = true;
                        Log.e("ed", "!!!!!!!!!!!!!!!!!!!!!");
                        CloudParameter.mBluetoothLeService.disconnect();
                        unregisterReceiver(mGattUpdateReceiver);
                        CloudParameter.usermode = false;

                        Intent intent = new Intent();
                        intent.setClass(Waterside.this, BluetoothScan.class);
                        startActivity(intent);

                        mDrawerLayout.closeDrawers(); //Close Drawer
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    istouch = false;
                    Log.e("ed", "-------------------");
            }

            return true;
        }
    }

    /**
     * Logs out. It clears account, password and address in row 1 if that row exists, disconnects,
     * unregisters the receiver, clears both mode flags and returns to MainActivity.
     */
    private class logoutListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View pView, MotionEvent pEvent) {
            Log.e("ed", "#######");
            switch (pEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!istouch) {
                        istouch = true;
                        Log.e("ed", "!!!!!!!!!!!!!!!!!!!!!");

                        if (itemDAO.get(1) != null) {
                            item1 = itemDAO.get(1);
                            item1.setaccount("");
                            item1.setPassword("");
                            item1.setAddress("");
                            ItemDAO.updata(item1);
                        } else {
                            Log.e("ed", "not the first time create DB");
                        }




                        CloudParameter.mBluetoothLeService.disconnect();
                        unregisterReceiver(mGattUpdateReceiver);
                        CloudParameter.usermode = false;
                        CloudParameter.Dealermode = false;

                        Intent intent = new Intent();
                        intent.setClass(Waterside.this, MainActivity.class);
                        startActivity(intent);

                        mDrawerLayout.closeDrawers(); //Close Drawer
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    istouch = false;
                    Log.e("ed", "-------------------");
            }
            return true;
        }
    }

    /**
     * Runs on the main thread, so its runOnUiThread calls execute at once. For
     * ACTION_DATA_AVAILABLE the else-if chain checks the flags in a fixed order and handles only
     * the first one set. Each branch clears its own flag and sets the next one before sending.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.e("Ed", "action~~~~~~~~~=" + action);
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log.e("Ed", "conneted~~~~~~~~~");


            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.e("Ed", "disconneted~~~~~~~~~");

                // A lost connection ends the session. Confirming this alert clears the stored
                // login and both modes and returns to MainActivity, the same steps as the logout
                // row.
                final AlertDialog.Builder builder = new AlertDialog.Builder(Waterside.this);
                builder.setTitle(R.string.Warning);
                builder.setMessage("搜尋不到裝置\n請檢查藍牙設備");
                builder.setNeutralButton(R.string.enterShow, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        alertDialog.dismiss();

                        if (itemDAO.get(1) != null) {
                            item1 = itemDAO.get(1);
                            item1.setaccount("");
                            item1.setPassword("");
                            item1.setAddress("");
                            ItemDAO.updata(item1);
                        } else {
                            Log.e("ed", "have no DB");
                        }


                        CloudParameter.mBluetoothLeService.disconnect();
                        unregisterReceiver(mGattUpdateReceiver);
                        CloudParameter.usermode = false;
                        CloudParameter.Dealermode = false;

                        Intent intent = new Intent();
                        intent.setClass(Waterside.this, MainActivity.class);
                        startActivity(intent);

                    }
                });
                alertDialog = builder.show();
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {


                if (CloudParameter.isreaddev) {
                    Log.e("ed", "Accccccccccccc-----Characteristic= " + CloudParameter.bytesToHex(CloudParameter.characteristiccld.getValue()));
                    String result = CloudParameter.characteristiccld.getService().getCharacteristics().toString();

                    Log.e("ed", "aaaaaa isreaddev");
                    // The name chosen depends on characters 4–5 of the string form of the
                    // service's characteristic list. The try block after it only logs.
                    if (result.substring(4, 6).equals("04") || result.substring(4, 6).equals("03") || result.substring(4, 6).equals("05")) {
                        CloudParameter.mache_namecld = "1234jfsdseundusedneu";
                    } else {
                        CloudParameter.mache_namecld = "abcdjfdeorifjoiejfd";
                    }
                    Log.e("ed", "bbbbbb");

                    try {


                        Log.e("ed", "9999999999999999999");


                    } catch (Exception ex) {
                        Log.e("ed", "ddddddd");
                        Log.e("ed", "ex=" + ex);
                    }
                    CloudParameter.isreaddev = false;
                } else if (CloudParameter.isreadwaterdev) {

                    byte[] value = CloudParameter.characteristiccld.getValue();

                    Log.e("ed", "濾芯容量 Bccccccccccccc-----Characteristic= " + CloudParameter.bytesToHex(value));

                    // Characters 8–15 of the hex string are bytes 4–7 of the value, read as an
                    // unsigned big-endian number, so "0000012C" becomes 300.
                    String hextotal = CloudParameter.bytesToHex(value).substring(8, 16);

                    totalwater = new BigInteger(hextotal, 16);



                    Log.e("ed", "aaaaaa total=" + totalwater);
                    // A total of 0x000F423F switches to a usage-only layout. The percentage, both
                    // value blocks and the divider are hidden, and the Remaining label shows the
                    // consumption text. Any other total shows the percentage and both blocks
                    // again.
                    if (totalwater.intValue() == 0x000F423F) {
                        Log.e("ed", "濾芯容量=" + totalwater.intValue());
                        nowpercent.setVisibility(View.INVISIBLE);
                        Remaining.setText(R.string.consumption);
                        cadate.setVisibility(View.INVISIBLE);
                        undate.setVisibility(View.INVISIBLE);
                        vline.setVisibility(View.INVISIBLE);
                    } else {
                        nowpercent.setVisibility(View.VISIBLE);
                        cadate.setVisibility(View.VISIBLE);
                        undate.setVisibility(View.VISIBLE);
                    }


                    // The same total also overrides the drawer set up in onCreate. Device
                    // information, record, reset, rescan and logout are shown, while setting,
                    // setting-info and middle station are hidden.
                    if (totalwater.intValue() == 0x000F423F) {
                        deviceinfo.setVisibility(View.VISIBLE);
                        settinginfo.setVisibility(View.GONE);
                        setting.setVisibility(View.GONE);
                        record.setVisibility(View.VISIBLE);
                        deviceinfof.setVisibility(View.VISIBLE);
                        backscan.setVisibility(View.VISIBLE);
                        logout.setVisibility(View.VISIBLE);
                        middlestation.setVisibility(View.GONE);
                        devname.setText(R.string.setDevicename);
                    }


                    // ca first shows the total with the liter suffix. The unit branch rewrites it
                    // once the unit is known.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            CloudParameter.SetTextSize("text", (int) (Commomparms.screen_width * 0.08), (int) (Commomparms.screen_hight * 0.08));

                            ca.setText(totalwater.toString() + getString(R.string.liter));
                            CloudParameter.totalwatercld = totalwater.toString();

                        }
                    });

                    CloudParameter.isreadwaterdev = false;
                    CloudParameter.isreadtotalwaterdev = true;

                    BluetoothLeService.sendreadtotalwaterdev();
                } else if (CloudParameter.isreadtotalwaterdev) {
                    byte[] value = CloudParameter.characteristiccld.getValue();



                    Log.e("ed", "Cccccccccccccc-----Characteristic= " + CloudParameter.bytesToHex(value));

                    // The used amount comes from the same byte range as the total. remainwater =
                    // total − used, for example 300 − 120 = 180.
                    String hexused = CloudParameter.bytesToHex(value).substring(8, 16);
                    usedwater = new BigInteger(hexused, 16);

                    remainwater = totalwater.subtract(usedwater);//剩餘容量

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            float fontsize2 = CloudParameter.SetTextSize("text", (int) (Commomparms.screen_width * 0.08), (int) (Commomparms.screen_hight * 0.08));

                            // Under the special total the large number is the used amount,
                            // otherwise the remaining amount. CloudParameter.remainwater gets the
                            // remaining figure in both cases.
                            if (totalwater.intValue() == 0x000F423F) {
                                Log.e("ed", "已用(累積)容量=" + usedwater);
                                nowcapcity.setText(usedwater.toString());
                                nowcapcity.setTextSize(fontsize2);
                                CloudParameter.remainwater = remainwater.toString();
                            } else {
                                nowcapcity.setText(remainwater.toString());
                                nowcapcity.setTextSize(fontsize2);
                                CloudParameter.remainwater = remainwater.toString();
                            }

                        }
                    });
                    // Fill ratio for the wave. It is used/total under the special total and
                    // remaining/total otherwise, for example 180/300 = 0.6. The cast makes this
                    // float division, so a total of zero gives Infinity or NaN instead of
                    // throwing.
                    if (totalwater.intValue() == 0x000F423F) {
                        Log.e("ed", "畫水量");
                        Log.e("ed", "usedwater.intValue()=" + usedwater.intValue());
                        CloudParameter.waterheightcld = ((float) usedwater.intValue()) / totalwater.intValue();

                    } else {
                        CloudParameter.waterheightcld = ((float) remainwater.intValue()) / totalwater.intValue();

                    }

                    // After waterheightcld is updated, the current helper is cancelled and a new
                    // one is built on the same view and started.
                    if (mWaveHelper != null) {
                        mWaveHelper.cancel();
                        mWaveHelper = null;
                        mWaveHelper = new WaveHelper(waveView);
                        mWaveHelper.start();
                    } else {
                        mWaveHelper.start();
                    }
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Percentage = remaining/total × 100, truncated for display: 180/300
                            // shows "60%", and 179/300, which is 59.67, shows "59%". Zero or below
                            // raises the CheckMsg4 alert, sets waterlow and swaps in the red drop
                            // images.
                            CloudParameter.remainw = ((float) remainwater.intValue()) / totalwater.intValue() * 100;
                            nowpercent.setText(String.valueOf((int) CloudParameter.remainw) + "%");
                            if (CloudParameter.remainw <= 0) {
                                Log.e("ed", "change color");
                                final AlertDialog.Builder builder4 = new AlertDialog.Builder(Waterside.this);
                                builder4.setTitle(R.string.Warning);
                                builder4.setMessage(R.string.CheckMsg4);
                                builder4.setNeutralButton(R.string.enterShow, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                });
                                alertDialog = builder4.show();

                                waterlow = true;
                                waveView.setBackgroundResource(R.mipmap.main_bg_a_drop_red0);
                                waterempty.setBackgroundResource(R.mipmap.main_bg_a_drop_red2);
                            } else {
                                waveView.setBackgroundResource(R.mipmap.main_bg_a_drop_0);
                                waterempty.setBackgroundResource(R.mipmap.main_bg_a_drop_3);
                                nowcapcity.setVisibility(View.VISIBLE);
                                waterlow = false;
                            }
                        }
                    });

                    // Hands off to the unit step, which runs on the next data broadcast.
                    CloudParameter.isreadunitdev = true;

                    BluetoothLeService.sendreadunitdev();

                    Log.e("ed", "c7 已累積水量");

                    Log.e("Waterside", "c7 CloudParameter.emailcld=" + CloudParameter.emailcld);
                    CloudParameter.isreadtotalwaterdev = false;

                } else if (CloudParameter.isreadunitdev) {
                    byte[] value = CloudParameter.characteristiccld.getValue();

                    Log.e("ed", "讀取單位 ccccccccccccc-----Characteristic= " + CloudParameter.bytesToHex(value));

                    // Characters 13–15 of the hex string, the last three digits of bytes 4–7, are
                    // compared case-insensitively with six codes. A match means liter and anything
                    // else means gallon.
                    String hexval = CloudParameter.bytesToHex(value).substring(13, 16);
                    if (hexval.equalsIgnoreCase("2ee") || hexval.equalsIgnoreCase("0fa") || hexval.equalsIgnoreCase("238") || hexval.equalsIgnoreCase("5f6") || hexval.equalsIgnoreCase("14a") || hexval.equalsIgnoreCase("041")) {
                        CloudParameter.waterunitscld = "liter";
                    } else {
                        CloudParameter.waterunitscld = "gallon";
                    }

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Both the unit label and the total text are redrawn so the suffix
                            // matches the unit just read.
                            if(CloudParameter.waterunitscld.equals("liter")){
                                nowunit.setText(R.string.liter);
                                ca.setText(totalwater.toString() + getString(R.string.liter));
                            }else{
                                nowunit.setText(R.string.gallon);
                                ca.setText(totalwater.toString() + getString(R.string.gallon));
                            }

                        }
                    });

                    CloudParameter.isreadunitdev = false;
                    CloudParameter.isreadpwrdev = true;
                    BluetoothLeService.sendreadpwrdev();

                } else if (CloudParameter.isreadpwrdev) {
                    byte[] value = CloudParameter.characteristiccld.getValue();


                    // Characters 8–11, bytes 4–5, give the power reading. 500 or more shows the
                    // full icon and 445–499 the middle icon, so 470 gives the middle one. Below
                    // 445 batterylow is set and the CheckMsg5 alert is shown.
                    String hexval = CloudParameter.bytesToHex(value).substring(8, 12);
                    CloudParameter.powersave = CloudParameter.hex2decimal(hexval);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            batteryimg.setVisibility(View.VISIBLE);
                            if (CloudParameter.powersave >= 500) {
                                batterylow = false;
                                batteryimg.setBackgroundResource(R.mipmap.main_icon_a_battery_0);
                            } else if (CloudParameter.powersave >= 445) {
                                batterylow = false;
                                batteryimg.setBackgroundResource(R.mipmap.main_icon_a_battery_1);
                            } else {
                                batterylow = true;
                                batteryimg.setBackgroundResource(R.mipmap.main_icon_a_battery_2);
                                final AlertDialog.Builder builder4 = new AlertDialog.Builder(Waterside.this);
                                builder4.setTitle(getString(R.string.Warning));
                                builder4.setMessage(getString(R.string.CheckMsg5));
                                builder4.setNeutralButton(getString(R.string.enterShow), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                });
                                alertDialog = builder4.show();
                            }
                        }
                    });

                    // The last read asks for the registration date in user mode and the
                    // manufacture date otherwise. In the else-if chain the registration branch is
                    // checked first.
                    if (CloudParameter.usermode) {
                        CloudParameter.isreadregdaydev = true;
                        CloudParameter.mBluetoothLeService.sendnotify();
                    } else {
                        CloudParameter.isreadmakedaydev = true;
                        CloudParameter.mBluetoothLeService.sendnotify();
                    }


                    Log.e("ed", "--------FCloudParameter.emailcld=" + CloudParameter.emailcld);
                    CloudParameter.isreadpwrdev = false;

                } else if (CloudParameter.isreadregdaydev) {
                    progressDialog.dismiss();


                    byte[] value = CloudParameter.characteristiccld.getValue();
                    Log.e("ed", "讀取註冊日期 ccccccccccccc-----Characteristic= " + CloudParameter.bytesToHex(value));

                    // Characters 8–15 are split 4/2/2 with slashes, so "12345678" becomes
                    // "1234/56/78". The hex digits are shown as they are.
                    regday = CloudParameter.bytesToHex(value);
                    regday = regday.substring(8, 16);
                    regday = regday.substring(0, 4) + "/" + regday.substring(4, 6) + "/" + regday.substring(6, 8);

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The label becomes the INST string, replacing the text onCreate set
                            // in user mode.
                            day.setText(R.string.INST);
                            date.setText(regday);

                        }
                    });


                    CloudParameter.isreadregdaydev = false;

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // The user-mode chain ends by uploading the readings on a worker thread when a
                    // network is available. Without one, an error dialog appears and nothing is
                    // sent.
                    if (CloudParameter.isInternetWorking(getApplicationContext())) {
                        thread = new Thread(uploadwater);
                        thread.start();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                final AlertDialog.Builder builder = new AlertDialog.Builder(Waterside.this);
                                builder.setMessage(R.string.Error);
                                builder.setNeutralButton(R.string.Connectfail, new DialogInterface.OnClickListener() {


                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        alertDialog.dismiss();

                                    }
                                });
                                alertDialog = builder.show();
                            }
                        });
                    }
                }
                else if (CloudParameter.isreadmakedaydev) {
                    // End of the non-user chain. The manufacture date is formatted like the
                    // registration date, but the label is left alone and no upload follows.
                    progressDialog.dismiss();


                    byte[] value = CloudParameter.characteristiccld.getValue();
                    makeday = CloudParameter.bytesToHex(value).substring(8, 16);
                    makeday = makeday.substring(0, 4) + "/" + makeday.substring(4, 6) + "/" + makeday.substring(6, 8);

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            date.setText(makeday);

                        }
                    });



                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    CloudParameter.isreadmakedaydev = false;


                }
                else if (CloudParameter.iswritewater) {

                    // Reply to the reset write from resetListener. A success dialog is shown and
                    // the capacity read starts again, so the whole chain refreshes the screen.
                    byte[] value = CloudParameter.characteristiccld.getValue();

                    CloudParameter.bytesToHex(value).substring(8, 16);

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            final AlertDialog.Builder builder2 = new AlertDialog.Builder(Waterside.this);
                            builder2.setTitle("Success");
                            builder2.setMessage(getString(R.string.ResetPulse));
                            builder2.setNeutralButton(getString(R.string.enterShow), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.dismiss();
                                }
                            });
                            alertDialog = builder2.show();

                        }
                    });

                    CloudParameter.iswritewater = false;
                    CloudParameter.isreadwaterdev = true;
                    BluetoothLeService.sendreadwaterdev();
                } else if (CloudParameter.isendreadengeerdev) {
                    // First non-user step, sent from onCreate. The reply is only logged, then the
                    // capacity read starts the normal chain.
                    Log.e("ed", "Eccccccccccccc-----Characteristic= " + CloudParameter.bytesToHex(CloudParameter.characteristiccld.getValue()));
                    String result = CloudParameter.characteristiccld.getService().getCharacteristics().toString();
                    Log.e("ed", "result= " + result);

                    CloudParameter.isendreadengeerdev = false;
                    CloudParameter.isreadwaterdev = true;
                    BluetoothLeService.sendreadwaterdev();
                }
            }
        }
    };

    /**
     * Worker-thread job that onCreate starts in user mode. It copies account and address from
     * database row 1 into CloudParameter and asks the cloud for the member's record. On "success"
     * it copies the data fields and rebuilds the drawer on the UI thread. Any other msg is shown
     * in a dialog, and a null reply gives a connection-failure dialog.
     */
    private Runnable memberinfoThread = new Runnable() {
        public void run() {

            item1 = itemDAO.get(1);
            Log.e("Waterside", "CCloudParameter.emailcld=" + CloudParameter.emailcld);
            CloudParameter.emailcld = item1.getaccount();
            Log.e("Waterside", "DCloudParameter.emailcld=" + CloudParameter.emailcld);
            CloudParameter.mache_maccld = item1.getAddress();

            mJSONObject = mtranscation.User_get_member_order(getApplicationContext());
            if (mJSONObject != null) {
                try {
                    final String msg = mJSONObject.getString("msg");

                    if (msg.equals("success")) {
                        // Each field is read from the "data" object with get(...).toString(). A
                        // missing key throws JSONException, which the catch below only logs.
                        CloudParameter.mache_maccld = mJSONObject.getJSONObject("data").get("mache_mac").toString();
                        CloudParameter.mache_namecld = mJSONObject.getJSONObject("data").get("mache_name").toString();
                        CloudParameter.suppliercld = mJSONObject.getJSONObject("data").get("supplier").toString();
                        CloudParameter.namecld = mJSONObject.getJSONObject("data").get("name").toString();
                        CloudParameter.phonecld = mJSONObject.getJSONObject("data").get("phone").toString();
                        CloudParameter.addresscld = mJSONObject.getJSONObject("data").get("address").toString();
                        CloudParameter.limitscld = mJSONObject.getJSONObject("data").get("limits").toString();
                        Log.e("ed", "CloudParameter.limitscld=" + CloudParameter.limitscld);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // A limits value of "true" gives the full user menu. If the
                                // capacity reply already arrived with the special total, that
                                // reading's menu is applied on top. The null check covers the
                                // thread finishing before the first capacity reply. Any other
                                // value leaves only logout visible.
                                if (CloudParameter.limitscld.equals("true")) {
                                    deviceinfo.setVisibility(View.VISIBLE);
                                    settinginfo.setVisibility(View.GONE);
                                    setting.setVisibility(View.VISIBLE);
                                    record.setVisibility(View.VISIBLE);
                                    middlestation.setVisibility(View.VISIBLE);
                                    deviceinfof.setVisibility(View.VISIBLE);
                                    backscan.setVisibility(View.GONE);
                                    logout.setVisibility(View.VISIBLE);

                                    if (totalwater != null) {
                                        if (totalwater.intValue() == 0x000F423F) {
                                            deviceinfo.setVisibility(View.VISIBLE);
                                            settinginfo.setVisibility(View.GONE);
                                            setting.setVisibility(View.GONE);
                                            record.setVisibility(View.VISIBLE);
                                            deviceinfof.setVisibility(View.VISIBLE);
                                            backscan.setVisibility(View.VISIBLE);
                                            logout.setVisibility(View.VISIBLE);
                                            middlestation.setVisibility(View.GONE);
                                            devname.setText(R.string.setDevicename);

                                        }
                                    }

                                } else {
                                    deviceinfo.setVisibility(View.GONE);
                                    settinginfo.setVisibility(View.GONE);
                                    setting.setVisibility(View.GONE);
                                    record.setVisibility(View.GONE);
                                    middlestation.setVisibility(View.GONE);
                                    deviceinfof.setVisibility(View.GONE);
                                    backscan.setVisibility(View.GONE);
                                    logout.setVisibility(View.VISIBLE);

                                }
                            }
                        });


                        Log.e("ed", "data=" + mJSONObject.getString("data"));
                        Log.e("ed", "######" + "emailcld=" + mJSONObject.getJSONObject("data").get("email"));
                        Log.e("ed", "mache_maccld=" + mJSONObject.getJSONObject("data").get("mache_mac"));
                        Log.e("ed", "mache_namecld=" + mJSONObject.getJSONObject("data").get("mache_name"));
                        Log.e("ed", "suppliercld=" + mJSONObject.getJSONObject("data").get("supplier"));
                        Log.e("ed", "namecld=" + mJSONObject.getJSONObject("data").get("name"));
                        Log.e("ed", "phonecld=" + mJSONObject.getJSONObject("data").get("phone"));
                        Log.e("ed", "reg_datecld=" + mJSONObject.getJSONObject("data").get("reg_date"));
                        Log.e("ed", "addresscld=" + mJSONObject.getJSONObject("data").get("address"));
                        Log.e("ed", "limitscld=" + mJSONObject.getJSONObject("data").get("limits"));
                    } else {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(Waterside.this);
                                builder.setMessage(msg);
                                builder.setNeutralButton(R.string.enterShow, new DialogInterface.OnClickListener() {


                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        alertDialog.dismiss();

                                    }
                                });
                                alertDialog = builder.show();
                            }
                        });
                    }

                    Log.e("ed", "msg = " + msg);

                } catch (JSONException e) {
                    // A missing key lands here. The error is only logged and no dialog is shown.
                    Log.e("ed", "ex = " + e);
                }


            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        final AlertDialog.Builder builder2 = new AlertDialog.Builder(Waterside.this);
                        builder2.setMessage(R.string.Error);
                        builder2.setNeutralButton(R.string.Connectfail, new DialogInterface.OnClickListener() {


                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                alertDialog.dismiss();

                            }
                        });
                        alertDialog = builder2.show();

                    }
                });
            }

        }
    };


    /**
     * Drives the sRunnable blink loop. The field is initialised on the main thread, so the handler
     * uses the main looper and the runnable may touch views.
     */
    private final MyHandler mHandler = new MyHandler(this);

    /**
     * A static nested class with a WeakReference, so the handler itself holds no strong reference
     * to the activity.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<Waterside> mActivity;

        public MyHandler(Waterside activity) {
            mActivity = new WeakReference<Waterside>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Waterside activity = mActivity.get();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the wave animation while the screen is hidden, and onResume starts it again.
        mWaveHelper.cancel();
        // onResume starts the blink loop again.
        mHandler.removeCallbacks(sRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started on every resume, including the first, since onCreate only builds the helper.
        mWaveHelper.start();
        // Registration here pairs with the unregisterReceiver calls made by the drawer items. A
        // pause keeps the receiver, so it is dropped first and never registered twice.
        try {
            unregisterReceiver(mGattUpdateReceiver);
        } catch (IllegalArgumentException notRegistered) {
            // the first resume, or back from a drawer item
        }
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());


        // Redraws the battery icon from the last stored reading with the same thresholds as the
        // power branch but without the alert. Returning from another screen therefore shows the
        // right level.
        batteryimg.setVisibility(View.VISIBLE);
        if (CloudParameter.powersave >= 500) {
            batterylow = false;
            batteryimg.setBackgroundResource(R.mipmap.main_icon_a_battery_0);
        } else if (CloudParameter.powersave >= 445) {
            batterylow = false;
            batteryimg.setBackgroundResource(R.mipmap.main_icon_a_battery_1);
        } else {
            batterylow = true;
            batteryimg.setBackgroundResource(R.mipmap.main_icon_a_battery_2);

        }
        // Restores waterlow from the last stored percentage so the blink loop picks up an empty
        // filter again.
        if (CloudParameter.remainw <= 0) {
            waterlow = true;
        } else {
            nowcapcity.setVisibility(View.VISIBLE);
            waterlow = false;
        }

        mHandler.postDelayed(sRunnable, 1000);
    }

    /**
     * The four action strings must match those compared in mGattUpdateReceiver, or the matching
     * branches never run.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {//鎖定返回鍵
        // KEYCODE_BACK is consumed, so the screen can only be left through the drawer rows or the
        // disconnect alert. Every other key goes to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;

        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Runs once a second on mHandler while the screen is resumed. If both are low, the two views
     * blink together on waterblink's phase; if only one is low, that view blinks on its own phase.
     * If neither is low, nothing changes and the next run is still posted.
     */
    private final Runnable sRunnable = new Runnable() {

        int index = 0;

        @Override
        public void run() {
            index++;
            index %= 3;
            // Equal flags mean both are low or both are clear, and only the both-low case acts.
            // For example, both low with waterblink false hides the icon and the number, and the
            // next tick shows them.
            if (batterylow == waterlow) {
                if (waterlow) {
                    if (!waterblink) {
                        batteryimg.setVisibility(View.INVISIBLE);
                        nowcapcity.setVisibility(View.INVISIBLE);
                    } else {
                        batteryimg.setVisibility(View.VISIBLE);
                        nowcapcity.setVisibility(View.VISIBLE);
                    }
                    // Both phases flip together so they stay aligned if one flag later clears and
                    // that view goes on blinking alone.
                    batteryblink = !batteryblink;
                    waterblink = !waterblink;
                }
            } else {
                // Here batteryblink and waterblink move independently, each only while its own
                // flag is set.
                if (batterylow) {
                    if (!batteryblink) {
                        batteryimg.setVisibility(View.INVISIBLE);
                        Log.e("ed", "batteryimg INVISIBLE");
                    } else {
                        batteryimg.setVisibility(View.VISIBLE);
                        Log.e("ed", "batteryimg VISIBLE");
                    }
                    batteryblink = !batteryblink;
                }
                if (waterlow) {
                    Log.e("ed", "#######");
                    if (!waterblink) {
                        nowcapcity.setVisibility(View.INVISIBLE);
                        Log.e("ed", "nowcapcity INVISIBLE");
                    } else {
                        nowcapcity.setVisibility(View.VISIBLE);
                        Log.e("ed", "nowcapcity VISIBLE");
                    }
                    waterblink = !waterblink;
                }
            }
            // Reposting from inside run keeps the loop going until onPause or the rename dialog
            // removes it.
            mHandler.postDelayed(sRunnable, 1000);
        }

    };

    /**
     * Worker-thread upload started after the registration date arrives. On "success" usermode is
     * set true. Any other msg is shown in a dialog, and a null reply gives the connection-failure
     * dialog.
     */
    private Runnable uploadwater = new Runnable() {
        public void run() {
            upwaterObject = mtranscation.User_upload_data(getApplicationContext());
            if (upwaterObject != null) {
                try {
                    final String msg = upwaterObject.getString("msg");

                    if (msg.equals("success")) {
                        CloudParameter.usermode = true;

                    } else {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(Waterside.this);
                                builder.setMessage(msg);
                                builder.setNeutralButton(R.string.enterShow, new DialogInterface.OnClickListener() {


                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                });
                                alertDialog = builder.show();
                            }
                        });

                    }

                    Log.e("ed", "msg = " + msg);

                } catch (JSONException e) {
                    // A reply without a "msg" key lands here. It is only logged and no dialog is
                    // shown.
                    Log.e("ed", "ex = " + e);
                }


            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        final AlertDialog.Builder builder2 = new AlertDialog.Builder(Waterside.this);
                        builder2.setMessage(R.string.Error);
                        builder2.setNeutralButton(R.string.Connectfail, new DialogInterface.OnClickListener() {


                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                alertDialog.dismiss();

                            }
                        });
                        alertDialog = builder2.show();

                    }
                });
            }

        }
    };


}
