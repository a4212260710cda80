/*
 * Builds the settings screen: it sizes and places its views as fractions of the screen size held
 * in Commomparms, then binds them to settings record 1, read through ItemDAO. The ringer and mute
 * halves write "1" or "0" into the record's voice field. The reminder row opens a NumberPicker
 * dialog whose Done button schedules or cancels a PushService notification and stores the chosen
 * index as the clock field. The DAO and record sit in static fields that onCreate fills before any
 * listener can run, and getContext hands out this activity as a static Context.
 */
package src.filter.iwater;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

public class Setting extends AppCompatActivity{
    ImageView setingback,ringsound,ringnude,alarmview;
    LinearLayout ringvoice;
    TextView Buzzer,days,ringer,version,versiontext,settingpage;
    FrameLayout ringleft,ringright,dayslayout,versionlaypout,setting_title;
    ImageView downimg;
    /**
     * Delay in milliseconds for the next reminder, set by the Done handler before each
     * addNotification call; it is a field, not a local, so the anonymous listener is allowed to
     * assign it.
     */
    long delaytime;

    /**
     * Settings record with id 1, loaded in onCreate and reloaded before the clock label is drawn
     * and each time the picker opens; the click handlers change it and write it back with updata.
     */
    static Item item1;
    static ItemDAO itemDAO;
    private static Context sContext;

    /**
     * 取得Context
     */
    public static Context getContext(){
        // Returns null until the first onCreate has run, and afterwards the most recently created
        // Setting instance.
        return sContext;
    }
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        sContext = this;
        itemDAO = new ItemDAO(getApplicationContext());
        // Row 1 is the only settings row this screen reads and writes; the code below dereferences
        // item1 without a null check.
        item1=itemDAO.get(1);

        setting_title= (FrameLayout)findViewById(R.id.setting_title);

        Buzzer= (TextView)findViewById(R.id.Buzzer);
        dayslayout= (FrameLayout)findViewById(R.id.dayslayout);
        days= (TextView)findViewById(R.id.days);
        downimg= (ImageView)findViewById(R.id.downimg);
        ringer= (TextView)findViewById(R.id.ringer);
        ringvoice= (LinearLayout)findViewById(R.id.ringvoice);
        version= (TextView)findViewById(R.id.version);
        versionlaypout= (FrameLayout)findViewById(R.id.versionlaypout);
        setingback= (ImageView)findViewById(R.id.setingback);
        versiontext= (TextView)findViewById(R.id.versiontext);
        ringsound= (ImageView)findViewById(R.id.ringsound);
        ringnude= (ImageView)findViewById(R.id.ringnude);
        ringleft= (FrameLayout)findViewById(R.id.ringleft);
        ringright= (FrameLayout)findViewById(R.id.ringright);
        settingpage= (TextView)findViewById(R.id.settingpage);
        alarmview= (ImageView)findViewById(R.id.alarmview);

        // One text size, computed from 3% of screen width and height, is applied to all six labels
        // so they scale together.
        final float rate2 = CloudParameter.SetTextSize("text", (int) (Commomparms.screen_width * 0.03), (int) (Commomparms.screen_hight * 0.03));
        Buzzer.setTextSize(rate2);
        days.setTextSize(rate2);
        ringer.setTextSize(rate2);
        version.setTextSize(rate2);
        versiontext.setTextSize(rate2);
        settingpage.setTextSize(rate2);

        // The title bar height is 9.8% of screen height; on a 1920-pixel-high screen that is
        // 188.16, cast down to 188 pixels.
        double settingheight =Commomparms.screen_hight*0.098;
        ViewGroup.LayoutParams linearParams = setting_title.getLayoutParams(); //取控件当前的布局参数
        linearParams.height = (int)settingheight;
        setting_title.setLayoutParams(linearParams);

        double batteryleft =Commomparms.screen_width*0.073;
        double batterytop =Commomparms.screen_hight*0.022;
        // Each block like this one copies the view's current params into MarginLayoutParams so
        // width and height carry over. It then sets margins from screen fractions and wraps the
        // result in LinearLayout or FrameLayout params; margins passed through unchanged keep
        // their copied values.
        ViewGroup.MarginLayoutParams lParams = new ViewGroup.MarginLayoutParams(Buzzer.getLayoutParams());
        // The left margin is 7.3% of screen width, so a 1080-pixel-wide screen gives 78.84,
        // truncated to 78.
        lParams.setMargins((int)batteryleft, (int)batterytop, lParams.rightMargin, lParams.bottomMargin);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(lParams);
        Buzzer.setLayoutParams(params);

        double layoutheight =Commomparms.screen_hight*0.065;
        double batterymargin =Commomparms.screen_width*0.052;
        double batterymargin2 =Commomparms.screen_width*0.052;
        double batterytopa =Commomparms.screen_hight*0.016;
        // The height is set first so the MarginLayoutParams copy taken right after picks it up;
        // swapping the two steps would lose the new height.
        ViewGroup.LayoutParams linearParams2 = dayslayout.getLayoutParams(); //取控件当前的布局参数
        linearParams2.height = (int)layoutheight;
        dayslayout.setLayoutParams(linearParams2);
        ViewGroup.MarginLayoutParams lParams2 = new ViewGroup.MarginLayoutParams(dayslayout.getLayoutParams());
        lParams2.setMargins((int)batterymargin, (int)batterytopa, (int)batterymargin2, lParams2.bottomMargin);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(lParams2);
        dayslayout.setLayoutParams(params2);

        double bm2 =Commomparms.screen_width*0.052;
        double bm3 =Commomparms.screen_hight*0.016;
        ViewGroup.MarginLayoutParams lParams3 = new ViewGroup.MarginLayoutParams(days.getLayoutParams());
        lParams3.setMargins((int)bm2,(int)bm3, lParams3.rightMargin, lParams3.bottomMargin);
        FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(lParams3);
        // Gravity is set on the FrameLayout params: the days label is pinned left and the arrow
        // image below is pinned right within the same row.
        params3.gravity = Gravity.LEFT;
        days.setLayoutParams(params3);

        double bm4 =Commomparms.screen_width*0.052;
        double bm5 =Commomparms.screen_hight*0.016;
        ViewGroup.MarginLayoutParams lParams4 = new ViewGroup.MarginLayoutParams(downimg.getLayoutParams());
        // Only the top and right margins change here; the arrow's existing left margin is kept.
        lParams4.setMargins(lParams4.leftMargin, (int)bm5, (int)bm4, lParams4.bottomMargin);
        FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(lParams4);
        params4.gravity = Gravity.RIGHT;
        downimg.setLayoutParams(params4);

        double textleft =Commomparms.screen_width*0.073;
        double texttop =Commomparms.screen_hight*0.032;
        ViewGroup.MarginLayoutParams lParams5 = new ViewGroup.MarginLayoutParams(ringer.getLayoutParams());
        lParams5.setMargins((int)textleft, (int)texttop, lParams5.rightMargin, lParams5.bottomMargin);
        LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(lParams5);
        ringer.setLayoutParams(params5);

        double voicetop =Commomparms.screen_hight*0.027;
        double voiceleft =Commomparms.screen_width*0.052;
        double voiceright =Commomparms.screen_width*0.052;
        ViewGroup.MarginLayoutParams lParams6 = new ViewGroup.MarginLayoutParams(ringvoice.getLayoutParams());
        lParams6.setMargins((int)voiceleft, (int)voicetop, (int)voiceright, lParams6.bottomMargin);
        LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(lParams6);
        ringvoice.setLayoutParams(params6);

        double versiontop =Commomparms.screen_hight*0.027;
        double text2left =Commomparms.screen_width*0.073;
        ViewGroup.MarginLayoutParams lParams7 = new ViewGroup.MarginLayoutParams(version.getLayoutParams());
        lParams7.setMargins((int)text2left, (int)versiontop, lParams7.rightMargin, lParams7.bottomMargin);
        LinearLayout.LayoutParams params7 = new LinearLayout.LayoutParams(lParams7);
        version.setLayoutParams(params7);

        double versionheight =Commomparms.screen_hight*0.065;
        double versionmargin =Commomparms.screen_width*0.052;
        double versionmargin2 =Commomparms.screen_width*0.052;
        double versiontopa =Commomparms.screen_hight*0.016;
        // This uses the same height-then-margin order and the same fractions as the days row, so
        // both rows come out the same size.
        ViewGroup.LayoutParams linearParams8 = versionlaypout.getLayoutParams(); //取控件当前的布局参数
        linearParams8.height = (int)versionheight;
        versionlaypout.setLayoutParams(linearParams8);
        ViewGroup.MarginLayoutParams lParams8 = new ViewGroup.MarginLayoutParams(versionlaypout.getLayoutParams());
        lParams8.setMargins((int)versionmargin, (int)versiontopa, (int)versionmargin2, lParams8.bottomMargin);
        LinearLayout.LayoutParams params8 = new LinearLayout.LayoutParams(lParams8);
        versionlaypout.setLayoutParams(params8);

        double vbm2 =Commomparms.screen_width*0.052;
        double vbm3 =Commomparms.screen_hight*0.016;
        ViewGroup.MarginLayoutParams lParams9 = new ViewGroup.MarginLayoutParams(versiontext.getLayoutParams());
        lParams9.setMargins((int)vbm2,(int)vbm3, lParams9.rightMargin, lParams9.bottomMargin);
        FrameLayout.LayoutParams params9 = new FrameLayout.LayoutParams(lParams9);
        params9.gravity = Gravity.LEFT;
        versiontext.setLayoutParams(params9);

        //修改setingback的宽度和高度
        double btnheight =Commomparms.screen_hight*0.049;
        // Width and height both use the 4.9% height fraction, which makes the back button square.
        ViewGroup.LayoutParams flayoutParams = setingback.getLayoutParams(); //取控件当前的布局参数
        flayoutParams.width=(int)btnheight;
        flayoutParams.height =(int)btnheight;
        setingback.setLayoutParams(flayoutParams);

        //让setingback放在左上角
        double backleft =Commomparms.screen_width*0.033;
        double backtop =Commomparms.screen_hight*0.035;
        ViewGroup.MarginLayoutParams mParams10 = new ViewGroup.MarginLayoutParams(setingback.getLayoutParams());
        mParams10.setMargins((int)backleft, (int)backtop, mParams10.rightMargin, mParams10.bottomMargin);
        FrameLayout.LayoutParams params10 = new FrameLayout.LayoutParams(mParams10);
        params10.gravity = Gravity.START;
        setingback.setLayoutParams(params10);

        // The alarm image shows only when CloudParameter.firepush is true on entry. Clearing the
        // flag right after means it shows once each time the flag is raised.
        if (CloudParameter.firepush!=true)
            alarmview.setVisibility(View.GONE);
        CloudParameter.firepush=false;
        setingback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routes the back arrow through the overridden onBackPressed below, so both paths
                // open Waterside.
                Setting.this.onBackPressed();
            }
        });

        // Voice "0" lights the mute icon, and any other value lights the ringer icon; the two
        // click handlers below keep the icons and the stored value in step.
        if (item1.getVoice().equals("0")){
            ringsound.setBackgroundResource(R.mipmap.setting_icon_a_ringer_0);
            ringnude.setBackgroundResource(R.mipmap.setting_icon_a_mute_1);
        }else {
            ringsound.setBackgroundResource(R.mipmap.setting_icon_a_ringer_1);
            ringnude.setBackgroundResource(R.mipmap.setting_icon_a_mute_0);
        }

        ringleft.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onClick(View view) {
                ringsound.setBackgroundResource(R.mipmap.setting_icon_a_ringer_1);
                ringnude.setBackgroundResource(R.mipmap.setting_icon_a_mute_0);
                item1.setVoice("1");
                // Written to storage at once, so the choice persists without a separate save step.
                itemDAO.updata(item1);
            }
        });
        ringright.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onClick(View view) {
                ringsound.setBackgroundResource(R.mipmap.setting_icon_a_ringer_0);
                ringnude.setBackgroundResource(R.mipmap.setting_icon_a_mute_1);
                item1.setVoice("0");
                itemDAO.updata(item1);
            }
        });

        // Reloaded from storage before the clock label is drawn.
        item1=itemDAO.get(1);
        Log.e("ed","getClock="+item1.getClock());
        // Clock holds the picker index as text, with "0" to "5" mapping to the six labels in
        // order. Any other value, including empty, leaves the label as the layout set it.
        if (item1.getClock().equals("0")){
            days.setText(getString(R.string.TipTime1));
        }else if (item1.getClock().equals("1")){
            days.setText(getString(R.string.TipTime2));
        }else if (item1.getClock().equals("2")){
            days.setText(getString(R.string.TipTime3));
        }else if (item1.getClock().equals("3")){
            days.setText(getString(R.string.TipTime4));
        }else if (item1.getClock().equals("4")){
            days.setText(getString(R.string.TipTime5));
        }else if (item1.getClock().equals("5")){
            days.setText(getString(R.string.TipTimeOff));
        }


        dayslayout.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onClick(View view) {
                // Labels in picker order. The chosen index is both the position in this array and
                // the value stored as the clock field, so this order must match the delay branches
                // in the Done handler.
                final String warningselect[]={getString(R.string.TipTime1),getString(R.string.TipTime2),
                        getString(R.string.TipTime3),getString(R.string.TipTime4),getString(R.string.TipTime5)
                        ,getString(R.string.TipTimeOff)};
                final Dialog d = new Dialog(Setting.this);
                d.setContentView(R.layout.pickerdialog);
                TextView doneButton = (TextView) d.findViewById(R.id.done);
                TextView cancelButton = (TextView) d.findViewById(R.id.cancel);
                final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
                // Blocking descendant focus stops the picker's inner text field from taking
                // keyboard input, so values can only be scrolled.
                np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                np.setMaxValue(5); // max value 5
                np.setMinValue(0);   // min value 0
                // Without wrapping, scrolling stops at the first label and at Off instead of
                // cycling round.
                np.setWrapSelectorWheel(false);
                np.setDisplayedValues(warningselect);
                item1=itemDAO.get(1);
                // An empty clock field opens the picker on index 2, the third label.
                if (item1.getClock().equals("")){
                    np.setValue(2);
                }else {
                    // The stored index is parsed back to an int; a non-numeric value would throw
                    // NumberFormatException here.
                    np.setValue(Integer.valueOf(item1.getClock()));
                }

                // The label is updated as soon as the dialog opens, so it shows the stored choice
                // even if Cancel is pressed afterwards.
                days.setText(warningselect[np.getValue()]);
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(View v) {
                        // Done applies the shown index. Indices 0 to 4 schedule a reminder with
                        // the matching delay and a message built from the front text, the label
                        // and the end text; index 5 cancels.
                        days.setText(warningselect[np.getValue()]);
                        Log.e("ed","np.getValue()="+np.getValue());
                        if (np.getValue()==0){
                            delaytime=86400000;//24*60*60*1000
                            PushService.addNotification(delaytime, "tick", "IMeter Filter", getString(R.string.frontpush)+getString(R.string.TipTime1)+getString(R.string.endpush));
                        }else if (np.getValue()==1){
                            delaytime=604800000;//七天：7*24*60*60*1000
                            PushService.addNotification(delaytime, "tick", "IMeter Filter", getString(R.string.frontpush)+getString(R.string.TipTime2)+getString(R.string.endpush));
                        }else if (np.getValue()==2){
                            // From here on the delays exceed Integer.MAX_VALUE (2592000000 >
                            // 2147483647), so the literal needs the long suffix to compile; the
                            // 604800000 above still fits in an int.
                            delaytime=2592000000l;//30天：30*24*60*60*1000
                            PushService.addNotification(delaytime, "tick", "IMeter Filter", getString(R.string.frontpush)+getString(R.string.TipTime3)+getString(R.string.endpush));
                        }else if (np.getValue()==3){
                            delaytime=15552000000l;//30*24*60*60*1000*6
                            PushService.addNotification(delaytime, "tick", "IMeter Filter", getString(R.string.frontpush)+getString(R.string.TipTime4)+getString(R.string.endpush));
                        }else if (np.getValue()==4){
                            delaytime=31104000000l;//30*24*60*60*1000*12
                            PushService.addNotification(delaytime, "tick", "IMeter Filter", getString(R.string.frontpush)+getString(R.string.TipTime5)+getString(R.string.endpush));
                        }else if (np.getValue()==5){
                            // Off: the reminder scheduled before is dropped.
                            PushService.cancelNotification();
                        }
                        // The index is stored whichever branch ran, so reopening the picker starts
                        // on this choice.
                        item1.setClock(String.valueOf(np.getValue()));
                        itemDAO.updata(item1);
                        d.dismiss();
                    }
                });
                // Cancel only closes the dialog; nothing is scheduled or stored.
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                    }
                });
                d.show();
            }
        });
    }
    @Override
    protected void onDestroy() {
        Log.e("ed", "onDestroy onDestroy onDestroy onDestroy !!!");
        // Leaving this screen ends the whole app process, and every static such as sContext and
        // item1 goes with it; a rotation only recreates the screen. The super call below may
        // never run.
        int pid = android.os.Process.myPid();
        if (!isChangingConfigurations())
            android.os.Process.killProcess(pid);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Starts Waterside instead of calling super, so the back key does not by itself finish
        // this screen.
        Intent intent = new Intent();
        intent.setClass(Setting.this, Waterside.class);
        startActivity(intent);

    }
}
