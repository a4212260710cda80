/*
 * Shows an engineer login screen whose sizes and margins are fractions of the screen size in
 * Commomparms. The enter button checks the typed text against a fixed code: a match opens
 * BluetoothScan, anything else shows an error dialog. The back image opens MainActivity. Each
 * view's layout is rebuilt the same way: copy its current params into MarginLayoutParams, set
 * margins, then wrap them in new RelativeLayout.LayoutParams and add positioning rules.
 */
package src.filter.iwater;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class EngineerPassword extends AppCompatActivity {
	ImageView logoview, backview, enghead, engbaseline, englock;
	EditText editpwd;
	FrameLayout enterlayout;
	ImageView enterimage;
	TextView entertext;
	/**
	 * Holds the last error dialog shown so its button handler can dismiss it; each wrong entry
	 * replaces it with a new dialog.
	 */
	AlertDialog alertDialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.engineerpassword);
		logoview = (ImageView) findViewById(R.id.englogo);
		backview = (ImageView) findViewById(R.id.engback);
		enghead = (ImageView) findViewById(R.id.enghead);
		engbaseline = (ImageView) findViewById(R.id.engbaseline);
		englock= (ImageView) findViewById(R.id.englock);
		editpwd=(EditText)findViewById(R.id.editpwd);
		enterlayout=(FrameLayout)findViewById(R.id.enterlayout);
		enterimage=(ImageView)findViewById(R.id.enterimage);
		entertext=(TextView)findViewById(R.id.entertext);
		// The text size comes from 3% of screen width and 3% of screen height passed to
		// SetTextSize. For a 1080-wide screen the first value is 32.4, truncated to 32.
		double textsize = 0.03*Commomparms.screen_width;
		float txsize = CloudParameter.SetTextSize("text",(int)textsize,(int)(Commomparms.screen_hight*0.03));
		editpwd.setTextSize(txsize);
		entertext.setTextSize(txsize);
		// Top margin is 12.9% of screen height: 1920 gives 247.68, cast to 247.
		double logomargintop = Commomparms.screen_hight * 0.129;


		// New RelativeLayout params start with no rules, so any rule from the XML is lost unless
		// it is added again here, as CENTER_HORIZONTAL is.
		ViewGroup.MarginLayoutParams logomlp = new ViewGroup.MarginLayoutParams(logoview.getLayoutParams());
		logomlp.setMargins(logomlp.leftMargin,(int) logomargintop,

				logomlp.rightMargin, logomlp.bottomMargin);
		RelativeLayout.LayoutParams logolp = new RelativeLayout.LayoutParams(logomlp);
		logolp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		logoview.setLayoutParams(logolp);

		double backmarginleft = Commomparms.screen_width * 0.052;
		double backmargintop = Commomparms.screen_hight * 0.057;


		ViewGroup.MarginLayoutParams backmlp = new ViewGroup.MarginLayoutParams(backview.getLayoutParams());
		backmlp.setMargins((int)backmarginleft,(int) backmargintop,

				backmlp.rightMargin, backmlp.bottomMargin);
		RelativeLayout.LayoutParams backlp = new RelativeLayout.LayoutParams(backmlp);
		backview.setLayoutParams(backlp);

		double headertop = Commomparms.screen_hight * 0.027;




		ViewGroup.MarginLayoutParams headmlp = new ViewGroup.MarginLayoutParams(enghead.getLayoutParams());
		headmlp.setMargins(headmlp.leftMargin,(int) headertop,

				headmlp.rightMargin, headmlp.bottomMargin);
		RelativeLayout.LayoutParams headlp = new RelativeLayout.LayoutParams(headmlp);
		headlp.addRule(RelativeLayout.BELOW, R.id.englogo);
		headlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		enghead.setLayoutParams(headlp);

		double baselinemarginleft = Commomparms.screen_width * 0.108;
		double baselinemarginright = Commomparms.screen_width * 0.109;
		double baselinemargintop = Commomparms.screen_hight * 0.128;
		// The baseline sits 25.6% of the height below the logo, twice 12.8%: 1920 gives 491.52,
		// cast to 491.
		baselinemargintop=2*baselinemargintop;




		ViewGroup.MarginLayoutParams baselinemlp = new ViewGroup.MarginLayoutParams(engbaseline.getLayoutParams());
		baselinemlp.setMargins((int)baselinemarginleft,(int)baselinemargintop,

				(int)baselinemarginright, baselinemlp.bottomMargin);
		RelativeLayout.LayoutParams baselineplp = new RelativeLayout.LayoutParams(baselinemlp);
		baselineplp.addRule(RelativeLayout.BELOW, R.id.englogo);
		engbaseline.setLayoutParams(baselineplp);

		double lockbasemargin = Commomparms.screen_hight * 0.013;

		double lockmarginleft=Commomparms.screen_width * 0.151;


		ViewGroup.MarginLayoutParams lockmlp = new ViewGroup.MarginLayoutParams(englock.getLayoutParams());
		// The lock is aligned with the baseline's bottom edge, and its 1.3% bottom margin lifts it
		// just above the line.
		lockmlp.setMargins((int)lockmarginleft,lockmlp.topMargin,

				lockmlp.rightMargin,(int) lockbasemargin);
		RelativeLayout.LayoutParams locklp = new RelativeLayout.LayoutParams(lockmlp);
		locklp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.engbaseline);
		englock.setLayoutParams(locklp);



		double pwdrpwidth=Commomparms.screen_width * 0.783;
		// The width is written into the existing params first, so the MarginLayoutParams copy
		// below carries it into the final RelativeLayout params.
		ViewGroup.LayoutParams pwdlp = editpwd.getLayoutParams();
		pwdlp.width=(int)pwdrpwidth;
		editpwd.setLayoutParams(pwdlp);



		double pwdmarginbottom= Commomparms.screen_hight * 0.013;

		double pwdmarginleft=Commomparms.screen_width * 0.067;


		ViewGroup.MarginLayoutParams pwdmlp = new ViewGroup.MarginLayoutParams(editpwd.getLayoutParams());
		pwdmlp.setMargins((int)pwdmarginleft,pwdmlp.topMargin,

				pwdmlp.rightMargin,(int) pwdmarginbottom);
		RelativeLayout.LayoutParams pwdmlp2 = new RelativeLayout.LayoutParams(pwdmlp);
		pwdmlp2.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.engbaseline);
		// The field sits right of the lock, bottom-aligned with the baseline, so lock, field and
		// line form one row.
		pwdmlp2.addRule(RelativeLayout.RIGHT_OF, R.id.englock);
		editpwd.setLayoutParams(pwdmlp2);

		double enterbottom= Commomparms.screen_hight * 0.065;

		double enterleft=Commomparms.screen_width * 0.108;
		double enterrigh=Commomparms.screen_width * 0.109;
		double entertop=Commomparms.screen_hight * 0.078;
		// entertop, 7.8% of height, is used as the height of both the button frame and its image,
		// so the image fills the frame vertically.
		ViewGroup.LayoutParams enteplp = enterlayout.getLayoutParams();
		ViewGroup.LayoutParams enteimagelp = enterimage.getLayoutParams();
		enteplp.height=(int)entertop;
		enteimagelp.height=(int)entertop;
		enterlayout.setLayoutParams(enteplp);
		enterimage.setLayoutParams(enteimagelp);


		ViewGroup.MarginLayoutParams entermlp = new ViewGroup.MarginLayoutParams(enterlayout.getLayoutParams());
		entermlp.setMargins((int)enterleft,entermlp.topMargin,

				(int)enterrigh,(int) enterbottom);
		RelativeLayout.LayoutParams Entermlp2 = new RelativeLayout.LayoutParams(entermlp);
		// Pinned to the bottom of the parent; the 6.5% bottom margin keeps it off the edge, and
		// the side margins match the baseline's 10.8% and 10.9%.
		Entermlp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		enterlayout.setLayoutParams(Entermlp2);
		enterlayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Exact comparison with no trimming, so a leading or trailing space is treated as
				// a wrong code.
				if(editpwd.getText().toString().equals("5578"))
				{
					Intent intent = new Intent();
					intent.setClass(EngineerPassword.this, BluetoothScan.class);
					EngineerPassword.this.startActivity(intent);

				}
				else{
					AlertDialog.Builder builder = new AlertDialog.Builder(EngineerPassword.this);
					builder.setTitle("Error");
					builder.setMessage("密碼錯誤");
					builder.setNeutralButton(R.string.enterShow,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int i) {
									// Dismisses through the field, which at this point refers to
									// the dialog this button belongs to.
									alertDialog.dismiss();

								}
							});

					alertDialog = builder.show();
				}

			}

		});

		backview.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.e("ed", "1111111111s");

				// This activity is not finished, so it stays on the back stack under MainActivity.
				Intent intent = new Intent();
				intent.setClass(EngineerPassword.this, MainActivity.class);
				EngineerPassword.this.startActivity(intent);

			}

		});

	}
}
