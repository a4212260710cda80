/*
 * Shows, once in onCreate, values that other screens have left in CloudParameter; it sends nothing
 * to the meter and does not refresh while open. Strings default to "", so a field not yet read
 * shows only its label.
 */
package src.filter.iwater;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The meter as Waterside last read it: name, MAC, total and remaining water with the unit, and
 * the battery reading. The back icon returns to Waterside.
 */
public class DeviceInformation extends AppCompatActivity {
    ImageView devinfoback, devinfobattery;
    TextView devinfotitle, devinfoname, devinfomac, devinfototal, devinforemain, devinfopower;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deviceinformation);
        devinfoback = (ImageView) findViewById(R.id.devinfoback);
        devinfobattery = (ImageView) findViewById(R.id.devinfobattery);
        devinfotitle = (TextView) findViewById(R.id.devinfotitle);
        devinfoname = (TextView) findViewById(R.id.devinfoname);
        devinfomac = (TextView) findViewById(R.id.devinfomac);
        devinfototal = (TextView) findViewById(R.id.devinfototal);
        devinforemain = (TextView) findViewById(R.id.devinforemain);
        devinfopower = (TextView) findViewById(R.id.devinfopower);

        // One size for all six views: the mean of 3% of the width and the height, divided by
        // scaled density; 1080x1920 at density 3 gives (32 + 57) / 2 / 3 ≈ 14.8 sp.
        float textSize = CloudParameter.SetTextSize("text",
                (int) (Commomparms.screen_width * 0.03), (int) (Commomparms.screen_hight * 0.03));
        TextView[] views = {devinfotitle, devinfoname, devinfomac, devinfototal, devinforemain, devinfopower};
        for (TextView view : views) {
            view.setTextSize(textSize);
        }

        // Waterside sets waterunitscld to "liter" or "gallon" from the unit reply.
        String unit = CloudParameter.waterunitscld.equals("gallon") ? getString(R.string.gallon) : getString(R.string.liter);
        devinfoname.setText(getString(R.string.devinfo_name) + CloudParameter.mache_namecld);
        devinfomac.setText(getString(R.string.devinfo_mac) + CloudParameter.preimeter);
        devinfototal.setText(getString(R.string.devinfo_total) + CloudParameter.totalwatercld + unit);
        // The cast truncates the percentage, so 73.9 shows as 73%.
        devinforemain.setText(getString(R.string.devinfo_remain) + CloudParameter.remainwater + unit
                + " (" + (int) CloudParameter.remainw + "%)");
        // The raw reading is shown; a reading of 480 falls below 500 but not below 445, so it gets
        // the half-battery icon.
        devinfopower.setText(getString(R.string.devinfo_power) + CloudParameter.powersave);
        // Same thresholds as Waterside's battery icon.
        if (CloudParameter.powersave >= 500) {
            devinfobattery.setBackgroundResource(R.mipmap.main_icon_a_battery_0);
        } else if (CloudParameter.powersave >= 445) {
            devinfobattery.setBackgroundResource(R.mipmap.main_icon_a_battery_1);
        } else {
            devinfobattery.setBackgroundResource(R.mipmap.main_icon_a_battery_2);
        }

        devinfoback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Waterside is still under this screen.
                finish();
            }
        });
    }
}
