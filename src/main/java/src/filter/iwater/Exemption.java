/*
 * Shows the service terms screen and requires the agree box to be ticked before moving on.
 * onCreate sets margins as fractions of the Commomparms screen size, then wires two taps. Tapping
 * the agree row flips the checked state and swaps the box image, and tapping accept opens
 * MainActivity only while the box is checked.
 */
package src.filter.iwater;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Exemption extends AppCompatActivity {
    TextView title_text;
    FrameLayout termslayout;
    LinearLayout agreelayout;
    FrameLayout acceptlayout;
    ImageView checksquare;
    /**
     * Starts unchecked; each tap on the agree row flips it, and the accept handler reads it.
     */
    boolean ischeck=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView; requesting a window feature after content is added
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.exemption);
		termslayout=(FrameLayout) findViewById(R.id.terms);
		acceptlayout=(FrameLayout) findViewById(R.id.acceptframe);
        agreelayout=(LinearLayout)findViewById(R.id.linearLayout);

		title_text = (TextView) findViewById(R.id.title);
        checksquare=(ImageView)findViewById(R.id.checksquare);
        double margintop=Commomparms.screen_hight*0.116;
        double marginleft=Commomparms.screen_width*0.052;
        double marginright=Commomparms.screen_width*0.053;
        Log.e("ed","Commomparms.screen_hight="+Commomparms.screen_hight);
        Log.e("ed","margintop="+margintop);
        // Casts the existing params, which works only because the parent supplies margin-capable
        // params. The margins are edited in place and setLayoutParams then makes the view lay out
        // again.
        ViewGroup.MarginLayoutParams mlp
                = (ViewGroup.MarginLayoutParams) termslayout.getLayoutParams();
        // Side margins scale with width (5.2% and 5.3%), top with height (11.6%); the bottom
        // margin is a fixed 50 px.
        mlp.setMargins((int)marginleft,(int)margintop,(int)marginright, 50);

		termslayout.setLayoutParams(mlp);



        ViewGroup.MarginLayoutParams agmlp
                = (ViewGroup.MarginLayoutParams) agreelayout.getLayoutParams();
        agmlp.setMargins((int)marginleft,agmlp.topMargin,agmlp.rightMargin, agmlp.bottomMargin);

        agreelayout.setLayoutParams(agmlp);

        // The accept frame's top margin is 1.3% of height: 1920 gives 24.96, cast to 24.
        double margintop1=Commomparms.screen_hight*0.013;
        ViewGroup.MarginLayoutParams aclp
                = (ViewGroup.MarginLayoutParams) acceptlayout.getLayoutParams();
        aclp.setMargins((int)marginleft,(int)margintop1,(int)marginright, aclp.bottomMargin);

        acceptlayout.setLayoutParams(aclp);
		title_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		title_text.setText("Service Terms & Conditions");

        agreelayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // The image is chosen from the old state before it flips, so the first tap shows
                // the _1 image and sets ischeck to true.
                if(ischeck)
                {
                    checksquare.setImageResource(R.mipmap.service_checkbox_a_0);

                }
                else
                {
                    checksquare.setImageResource(R.mipmap.service_checkbox_a_1);

                }
                ischeck = !(ischeck);

            }

        });
        acceptlayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // While unchecked, taps on accept do nothing.
                if(ischeck)
                {
                    Intent intent = new Intent();
                    intent.setClass(Exemption.this, MainActivity.class);

                    Exemption.this.startActivity(intent);
                }

            }

        });

	}
	
	
	

}
