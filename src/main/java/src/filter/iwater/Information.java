/*
 * Shows the looked-up member's name, phone, address, supplier, machine name, MAC and email, each
 * after its label string, all at one shared text size, and closes itself from the back icon. The
 * values are read once in onCreate, so a later change in CloudParameter does not show until the
 * screen is opened again.
 */
package src.filter.iwater;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Member data that Waterside's member lookup put in CloudParameter. The back icon returns to
 * Waterside, which registers its receiver again in onResume.
 */
public class Information extends AppCompatActivity {
    ImageView infoback;
    TextView infotitle, infoname, infophone, infoaddress, infosupplier, infomachine, infomac, infoemail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.information);
        infoback = (ImageView) findViewById(R.id.infoback);
        infotitle = (TextView) findViewById(R.id.infotitle);
        infoname = (TextView) findViewById(R.id.infoname);
        infophone = (TextView) findViewById(R.id.infophone);
        infoaddress = (TextView) findViewById(R.id.infoaddress);
        infosupplier = (TextView) findViewById(R.id.infosupplier);
        infomachine = (TextView) findViewById(R.id.infomachine);
        infomac = (TextView) findViewById(R.id.infomac);
        infoemail = (TextView) findViewById(R.id.infoemail);

        // Scaled from 3% of the screen width and height, so the text grows with the screen.
        float textSize = CloudParameter.SetTextSize("text",
                (int) (Commomparms.screen_width * 0.03), (int) (Commomparms.screen_hight * 0.03));
        // The title keeps its layout text; only its size is set here, the same as the seven value
        // lines, so all eight stay alike.
        TextView[] views = {infotitle, infoname, infophone, infoaddress, infosupplier, infomachine, infomac, infoemail};
        for (TextView view : views) {
            view.setTextSize(textSize);
        }

        // String concatenation turns a CloudParameter field that is still null into the text
        // "null" after the label.
        infoname.setText(getString(R.string.info_name) + CloudParameter.namecld);
        infophone.setText(getString(R.string.info_phone) + CloudParameter.phonecld);
        infoaddress.setText(getString(R.string.info_address) + CloudParameter.addresscld);
        infosupplier.setText(getString(R.string.info_supplier) + CloudParameter.suppliercld);
        infomachine.setText(getString(R.string.info_machine) + CloudParameter.mache_namecld);
        infomac.setText(getString(R.string.info_mac) + CloudParameter.mache_maccld);
        infoemail.setText(getString(R.string.info_email) + CloudParameter.emailcld);

        infoback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Waterside is still under this screen.
                finish();
            }
        });
    }
}
