/*
 * Shows the user's water records as a list screen. onCreate sizes the views from the screen
 * dimensions and, when the network check passes, starts rawcntThread on a new thread; otherwise it
 * shows an error dialog. That worker asks DeviceTranscation for the record count and then the
 * records, turns each record into a date, total and remaining string with a unit, and copies the
 * three lists reversed into parallel arrays. It then adds one adapter item per row on the UI
 * thread. MyAdapter draws row n from index n of those arrays and notes the drawn positions that
 * rawdataThread reads.
 */
package src.filter.iwater;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recordlist extends AppCompatActivity {

    TextView   mouthused,mounthtext, lastwater2;
    FrameLayout mouthusedframe;

    TextView  lasttime2;
    ImageView listback;
    FrameLayout preframe,recordframesnd,record_title;
    FrameLayout usedframe;
    ProgressDialog progressDialog;
    /**
     * Written by MyAdapter.getView as rows are drawn, and read by rawdataThread as the start and
     * end of a records request.
     */
    int oldposition=0,newposition=0;

    DeviceTranscation mtranscation;
    JSONObject rawdataObject,modifyObject;
    /**
     * Working values the worker thread overwrites for each record; rawdata_count is read again on
     * the UI thread, so it must hold the count string before that post runs.
     */
    String total_water,remain_water,unit,add_time,msg,avgregused,avgmounthwater,
            avgregmonthused,avgdaywater, rawdata_count,formattedDate,lastday,lastdaytwo;
    private ListView mListView;
    private MyAdapter mAdapter;
    /**
     * Filled on the worker thread in server order, then reversed and copied into the arrays below;
     * all three grow together, one entry per record.
     */
    ArrayList<String> timearylist,totalwaterlist,remainwaterlist;
    JSONObject mJSONObject;
    Thread thread;
    int  rawdata_cnt;

    /**
     * Parallel arrays the adapter reads by row position; they stay null until rawcntThread fills
     * them, which happens before any item is added.
     */
    String [] timeArray,totalwaterArray,remainwaterArray;
    TextView record,remaining,useday,avgused,recordlist,preusedday,
             pretext,lasttime,lastwater,dayuesdtext;
    /**
     * Held so the dialog's own button listener can dismiss it; builder.show() sets it before any
     * click can arrive.
     */
    AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recordlist);
        mListView = (ListView) findViewById(R.id.recordlistview);
        mAdapter = new MyAdapter();
        mListView.setAdapter(mAdapter);

        record_title=(FrameLayout)findViewById(R.id.record_title);

        record=(TextView) findViewById(R.id.record);
        remaining=(TextView) findViewById(R.id.remaining);
        useday=(TextView) findViewById(R.id.useday);
        listback=(ImageView)findViewById(R.id.listback);
        recordlist=(TextView)findViewById(R.id.recordlist);

        mtranscation = new DeviceTranscation();

        // Text size is derived from 3% of the screen width and height, e.g. 0.03*1080 = 32 and
        // 0.03*1920 = 57 pixels on a 1080x1920 screen, and it is applied to all four headers.
        float txtsize3=CloudParameter.SetTextSize("text",(int)(0.03*Commomparms.screen_width),(int) (0.03*Commomparms.screen_hight));
        record.setTextSize(txtsize3);
        remaining.setTextSize(txtsize3);
        useday.setTextSize(txtsize3);
        recordlist.setTextSize(txtsize3);

        // The back icon is a square whose sides are 4.9% of the screen height, e.g. 94 pixels when
        // the height is 1920.
        double smallsrc=0.049*Commomparms.screen_hight;
        final ViewGroup.LayoutParams Listback = listback.getLayoutParams();
        Listback.height=((int) smallsrc);
        Listback.width=((int) smallsrc);
        listback.setLayoutParams(Listback);
        double xvalue=0.033*Commomparms.screen_width;
        double yvalue=0.033*Commomparms.screen_hight;
        // The margins start as a copy of the current ones, so the right and bottom margins are
        // kept while left and top become 3.3% of the width and height.
        ViewGroup.MarginLayoutParams mParams1 = new ViewGroup.MarginLayoutParams(listback.getLayoutParams());
        mParams1.setMargins((int)xvalue,(int)yvalue, mParams1.rightMargin, mParams1.bottomMargin);
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(mParams1);

        layoutParams1.gravity = Gravity.LEFT;
        listback.setLayoutParams(layoutParams1);


        listback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Records are fetched only when the network check passes, and the requests run off the UI
        // thread.
        if (CloudParameter.isInternetWorking(getApplicationContext())){
            thread = new Thread(rawcntThread);
            thread.start();
        } else{
            // Without a connection an error dialog is shown instead and the list stays empty.
            Recordlist.this.runOnUiThread(new Runnable() {//更新介面操作
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Recordlist.this );
                    builder.setMessage(R.string.Error);
                    builder.setNeutralButton(R.string.Connectfail, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which){
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog = builder.show();
                }
            });
        }
        Log.e("ed","up up up up up up up up up up up up ");
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
            }
        });

    }



    /**
     * Holds one placeholder string per row; the number of those strings sets how many rows show,
     * while each row's text comes from the activity's arrays by position.
     */
    private class MyAdapter extends BaseAdapter {
        TextView lasttime;
        TextView lastwater;
        FrameLayout recordframe;
        TextView remainwater;
        private ArrayList mData = new ArrayList<>();
        private ArrayList<Integer> mList;
        private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public MyAdapter() {
        }

        /**
         * Each call adds one row and notifies the list so it redraws; it must run on the UI
         * thread, which is why the worker posts these calls.
         */
        public void addItem(final String item) {
            Log.e("ed","---------------");
            mData.add(item);
            notifyDataSetChanged();

        }

        public void removeItem(int position) {
            mList.remove(position);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public String getItem(int position) {
            return  mData.get(position).toString();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Tracks the range of drawn positions: a position past oldposition becomes
            // newposition, and one below it becomes oldposition.
            if (position>oldposition){
                newposition=position;

            }else if (position<oldposition){
                oldposition=position;
            }
            // Row views are recycled: a new view is inflated, and its three TextViews are cached
            // in a ViewHolder tag, only when there is no view to reuse.
            if (convertView == null) {
                Log.e("ed","aaaaaaaaaaa");
                convertView = mInflater.inflate(R.layout.recordlistitem, null);
                holder = new ViewHolder();
                holder.lastwater = (TextView) convertView.findViewById(R.id.lastwater);
                holder.lasttime = (TextView) convertView.findViewById(R.id.lasttime);
                holder.remainwater = (TextView) convertView.findViewById(R.id.remain_water);
                convertView.setTag(holder);
            } else {
                Log.e("ed","==========");
                holder = (ViewHolder) convertView.getTag();
            }

            // The rows index straight into the arrays, so each array needs at least getCount()
            // entries. getCount() follows rawdata_count, capped at the array lengths.
            holder.lastwater.setText(totalwaterArray[position]);
            holder.remainwater.setText(remainwaterArray[position]);
            holder.lasttime.setText(timeArray[position]);


            return convertView;
        }

        class ViewHolder {

            TextView lastwater,lasttime, remainwater;
        }

    }

    /**
     * Runs on the worker thread; every view change it makes is posted with runOnUiThread.
     */
    private Runnable rawcntThread = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog = ProgressDialog.show(Recordlist.this,
                            getApplicationContext().getResources().getString(R.string.wait),
                            getApplicationContext().getResources().getString(R.string.cnt), true);
                }
            });

            // A null count reply skips all parsing and leaves the list empty; only the dialog
            // dismissal at the end still runs.
            modifyObject = mtranscation.User_get_raw_records_count(getApplicationContext());
            if (modifyObject != null) {
                try {
                    msg = modifyObject.getString("msg");
                    timearylist=new ArrayList<String>();
                    totalwaterlist=new ArrayList<String>();
                    remainwaterlist=new ArrayList<String>();
                    try {
                        rawdata_count = modifyObject.getJSONObject("data").get("rawdata_count").toString();

                    }catch (JSONException ex){
                        Log.e("ed","ex = "+ex);
                        // A reply without the count (an error msg) counts as no records.
                        rawdata_count = "0";
                    }
                    // Example: a count string "12" gives rawdata_cnt 12 and a range of 1 to 12
                    // stored in CloudParameter before the records call.
                    rawdata_cnt= Integer.valueOf(rawdata_count).intValue();
                   CloudParameter.count_start = "1";
                   CloudParameter.count_end = rawdata_count;

                    rawdataObject = mtranscation.User_get_raw_records(getApplicationContext());

                    if (rawdataObject != null) {

                        try {
                            msg = rawdataObject.getString("msg");
                            // Only a msg of "success" is parsed, and any other reply leaves the
                            // lists empty. A JSONException partway through keeps the records
                            // parsed so far, since each record is added only after all its fields
                            // are read.
                            if (msg.equals("success")) {
                                Log.e("ed", "User_get_raw_records rawdataObject=" + rawdataObject);
                                JSONArray jAry = rawdataObject.getJSONArray("data");
                                for (int i = 0; i < jAry.length(); i++) {

                                    JSONObject jsonChildNode = (JSONObject) jAry.get(i);

                                    total_water = jsonChildNode.getString("total_water");
                                    unit = jsonChildNode.getString("water_units");
                                    remain_water = jsonChildNode.getString("water");

                                    // A remaining value of 999999 switches the remaining header to
                                    // the consumption text; the value itself is still listed.
                                    if (remain_water.equals("999999")) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                remaining.setText(R.string.consumption);
                                            }
                                        });
                                    }
                                    // Any unit other than gallon is shown as liters, and three
                                    // spaces separate the number from the unit.
                                    if (unit.equals("gallon")) {
                                        unit = "   " + getString(R.string.gallon);
                                    } else {
                                        unit = "   " + getString(R.string.liter);
                                    }
                                    add_time = jsonChildNode.getString("add_time");

                                    // add_time holds seconds, so it is multiplied by 1000 for the
                                    // millisecond Date; e.g. "1000" becomes 1000000 ms. The
                                    // pattern formats in the device's default time zone.
                                    Date date = new Date(Long.parseLong(add_time) * 1000);

                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

                                    formattedDate = dateFormat.format(date);
                                    timearylist.add(formattedDate);
                                    totalwaterlist.add(total_water + unit);
                                    remainwaterlist.add(remain_water + unit);
                                }
                            }

                        }catch (JSONException ex){
                            Log.e("ed","ex = "+ex);
                        }

                    }
                    // Each array is sized before its list is reversed, and the reversed list is
                    // then copied in, so row 0 shows the last record the server returned. All
                    // three lists are reversed the same way, which keeps the arrays aligned.
                    timeArray = new String[timearylist.size()];
                    Collections.reverse(timearylist);
                    timearylist.toArray(timeArray);
                    totalwaterArray=new String[totalwaterlist.size()];
                    Collections.reverse(totalwaterlist);
                    totalwaterlist.toArray(totalwaterArray);
                    remainwaterArray=new String[remainwaterlist.size()];
                    Collections.reverse(remainwaterlist);
                    remainwaterlist.toArray(remainwaterArray);

                    // Adapter items are added on the UI thread after the arrays are set, so rows
                    // appear only once the arrays exist.
                    Recordlist.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The count is read again here; if that fails, the value the
                                // worker stored, possibly "0", stays.
                                rawdata_count = modifyObject.getJSONObject("data").get("rawdata_count").toString();

                            }catch (JSONException ex){
                                Log.e("ed","ex = "+ex);
                            }
                            rawdata_cnt= Integer.valueOf(rawdata_count).intValue();
                            // With a count of 0 no rows are added and the list stays empty. No
                            // more rows than records came are added.
                            for (int i=0;i<rawdata_cnt && i<timeArray.length;i++) {
                                mAdapter.addItem("item "+i);
                            }
                        }

                    });


                    Log.e("ed", "msg = " + msg);
                }catch (JSONException ex){
                    Log.e("ed","ex = "+ex);
                }
            }
            // Posted after the show this thread posted first, so the dialog exists by then; it
            // goes when the count request fails too.
            runOnUiThread(new Runnable() { public void run() { progressDialog.dismiss(); } });


        }
    };

    /**
     * Requests records for the range of drawn positions kept by getView. It relies on rawcntThread
     * having created timearylist, which it clears.
     */
    private Runnable rawdataThread = new Runnable() {
        @Override
        public void run() {


            // E.g. with oldposition 0 and newposition 7, the stored range is "0" to "7".
            CloudParameter.count_start=String.valueOf(oldposition);
            CloudParameter.count_end = String.valueOf(newposition);
            Log.e("ed","oldposition="+oldposition+" newposition="+newposition);
            rawdataObject = mtranscation.User_get_raw_records(getApplicationContext());
            timearylist.clear();
        }
    };


}
