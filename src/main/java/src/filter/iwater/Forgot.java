/*
 * Shows a password-reset screen, sizing and placing its views as fractions of the screen
 * dimensions held in Commomparms, then waiting for a tap on the send area. With a working
 * connection, a tap stores the typed email in CloudParameter.emailcld and starts a background
 * thread that calls DeviceTranscation.User_forget_password. Without a connection, the tap shows an
 * error dialog instead. The thread shows a loading dialog, reads the "msg" field of the returned
 * JSON, and posts either a fixed success message or the server's text before dismissing the
 * loading dialog. The fields msg, alertDialog and progressDialog are shared between that thread
 * and the UI thread.
 */
package src.filter.iwater;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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

import org.json.JSONException;
import org.json.JSONObject;

public class Forgot extends AppCompatActivity {
    //front end
    ImageView backview,forgotbaseline,forgothead,sendimage;
    TextView forgotitle,sendtext;
    EditText forgotemail;
    FrameLayout sendlayout;
    JSONObject mJSONObject;
    DeviceTranscation mtranscation;
    /**
     * Written on the worker thread and read later by the UI-thread runnable in the failure branch,
     * so it must be set before that runnable is posted.
     */
    String msg;
    /**
     * Holds the alert shown most recently; every dialog's button dismisses through this field, so
     * it refers to whichever dialog was shown last.
     */
    AlertDialog alertDialog;
    ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot);
        mtranscation=new DeviceTranscation();
        //initial
        backview=(ImageView)findViewById(R.id.forgotback);
        forgotitle=(TextView)findViewById(R.id.forgotitle);
        forgotbaseline=(ImageView)findViewById(R.id.forgotbaseline);
        forgothead=(ImageView)findViewById(R.id.forgothead);
        forgotemail=(EditText)findViewById(R.id.forgotemail);
        sendlayout=(FrameLayout)findViewById(R.id.sendlayout);
        sendimage=(ImageView)findViewById(R.id.sendimage);
        sendtext=(TextView)findViewById(R.id.sendtext);
        //front end set
        float textSize=CloudParameter.SetTextSize("text",
                (int)(Commomparms.screen_width*0.03),(int)(Commomparms.screen_hight*0.03));
        forgotitle.setTextSize(textSize);
        forgotemail.setTextSize(textSize);
        sendtext.setTextSize(textSize);
        //back away
        int mleft=(int)(Commomparms.screen_width*0.052),
                mtop=(int)(Commomparms.screen_hight*0.057);
        // Because getLayoutParams() is typed as ViewGroup.LayoutParams, only width and height
        // carry into the margin params, so margins not set here start at zero and rules from the
        // layout file are dropped; each block re-adds the rules it needs.
        ViewGroup.MarginLayoutParams mlp=new ViewGroup.MarginLayoutParams(backview.getLayoutParams());
        mlp.setMargins(mleft,mtop,mlp.rightMargin,mlp.bottomMargin);
        RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(mlp);
        backview.setLayoutParams(lp);
        //title away
        int tmtop=(int)(Commomparms.screen_hight*0.145);
        ViewGroup.MarginLayoutParams tmlp=new ViewGroup.MarginLayoutParams(forgotitle.getLayoutParams());
        tmlp.setMargins(tmlp.leftMargin,tmtop,tmlp.rightMargin,tmlp.bottomMargin);
        RelativeLayout.LayoutParams tlp=new RelativeLayout.LayoutParams(tmlp);
        tlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        forgotitle.setLayoutParams(tlp);
        //line away
        int lmtop=(int)(Commomparms.screen_hight*0.128*2),
                lmleft=(int)(Commomparms.screen_width*0.108),
                lmright=(int)(Commomparms.screen_width*0.109);
        ViewGroup.MarginLayoutParams lmlp=new ViewGroup.MarginLayoutParams(forgotbaseline.getLayoutParams());
        lmlp.setMargins(lmleft,lmtop,lmright,lmlp.bottomMargin);
        RelativeLayout.LayoutParams llp=new RelativeLayout.LayoutParams(lmlp);
        llp.addRule(RelativeLayout.BELOW,R.id.forgotitle);
        forgotbaseline.setLayoutParams(llp);
        //head
        int fmbottom=(int)(Commomparms.screen_hight*0.012),
                fmleft=(int)(Commomparms.screen_width*0.108*1.33);
        ViewGroup.MarginLayoutParams fmlp=new ViewGroup.MarginLayoutParams(forgothead.getLayoutParams());
        fmlp.setMargins(fmleft,fmlp.topMargin,fmlp.rightMargin,fmbottom);
        RelativeLayout.LayoutParams flp=new RelativeLayout.LayoutParams(fmlp);
        // Aligning its bottom with the baseline plus a 1.2% bottom margin lifts the icon just
        // above the line.
        flp.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.forgotbaseline);
        forgothead.setLayoutParams(flp);
        //email
        int femailfmbottom=(int)(Commomparms.screen_hight*0.012),
                femailfmleft=(int)(Commomparms.screen_width*0.067);
        ViewGroup.MarginLayoutParams femailfmlp=new ViewGroup.MarginLayoutParams(forgotemail.getLayoutParams());
        femailfmlp.setMargins(femailfmleft,femailfmlp.topMargin,femailfmlp.rightMargin,femailfmbottom);
        RelativeLayout.LayoutParams femaillp=new RelativeLayout.LayoutParams(femailfmlp);
        femaillp.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.forgotbaseline);
        // The email field uses the same baseline anchoring and starts to the right of the icon.
        femaillp.addRule(RelativeLayout.RIGHT_OF,R.id.forgothead);
        forgotemail.setLayoutParams(femaillp);
        //send
        int blmbottom=(int)(Commomparms.screen_hight*0.067),
                blmleft=(int)(Commomparms.screen_width*0.108),
                blmright=(int)(Commomparms.screen_width*0.109);
        // The send area and its image get the same height, 7.8% of screen height (149 px on a 1920
        // px screen).
        int slheight=(int)(Commomparms.screen_hight*0.078);
        ViewGroup.LayoutParams slparams=sendlayout.getLayoutParams();
        ViewGroup.LayoutParams siparams=sendimage.getLayoutParams();
        slparams.height=slheight;
        siparams.height=slheight;
        sendlayout.setLayoutParams(slparams);
        sendimage.setLayoutParams(siparams);
        // Built after the height update so the new height carries into the margin params.
        ViewGroup.MarginLayoutParams blmlp=new ViewGroup.MarginLayoutParams(sendlayout.getLayoutParams());
        blmlp.setMargins(blmleft,blmlp.topMargin,blmright,blmbottom);
        RelativeLayout.LayoutParams blp=new RelativeLayout.LayoutParams(blmlp);
        blp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        sendlayout.setLayoutParams(blp);
        //function
        backview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Forgot.this,MainActivity.class);
                startActivity(intent);
            }
        });

        sendlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is written to the shared field before the thread starts, so the thread
                // sees the new value; onClick already runs on the UI thread, so the else branch
                // shows its dialog at once.
                if(CloudParameter.isInternetWorking(getApplicationContext())) {
                    Log.e("ed","############");
                    //email to send the reset to
                    CloudParameter.emailcld=
                            forgotemail.getText().toString();
                    //cloud send
                    new Thread(mutiThread).start();
                }
                else
                {
                    //dialog
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Forgot.this);
                            alertDialogBuilder.setMessage(R.string.Error);
                            alertDialogBuilder.setNeutralButton(R.string.Connectfail,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface arg0, int arg1)
                                        {
                                            alertDialog.dismiss();
                                        }
                                    });
                            // Assigned right after show(), before any click can reach the listener
                            // that dismisses it.
                            alertDialog = alertDialogBuilder.show();
                        }
                    });
                }
            }
        });
    }
    //thread method for sending
    private Runnable mutiThread = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Posted to the UI thread; the worker goes on to the network call without
                    // waiting for the dialog to appear.
                    progressDialog = ProgressDialog.show(Forgot.this, "Please Wait", "Loading", true);
                }
            });

            // A blocking network call. On a null result no outcome dialog is shown; the loading
            // dialog is dismissed either way.
            mJSONObject = mtranscation.User_forget_password(getApplicationContext());
            if (mJSONObject != null) {
                try {
                    // A response without a "msg" key throws JSONException, which is only logged,
                    // so no outcome dialog appears.
                    msg = mJSONObject.getString("msg");
                    // Only the exact string "success" counts as success; any other text is shown
                    // to the user as is.
                    if (msg.equals("success")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Forgot.this);
                                alertDialogBuilder.setMessage(R.string.sendtext);
                                alertDialogBuilder.setNeutralButton(R.string.enterShow,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface arg0, int arg1)
                                            {
                                                alertDialog.dismiss();
                                            }
                                        });
                                alertDialog = alertDialogBuilder.show();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //alertDialog
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Forgot.this);
                                // Reads the shared msg field when this runnable runs on the UI
                                // thread, not when it was posted.
                                alertDialogBuilder.setMessage(msg);
                                alertDialogBuilder.setNeutralButton(R.string.enterShow,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface arg0, int arg1)
                                            {
                                                alertDialog.dismiss();
                                            }
                                        });
                                alertDialog = alertDialogBuilder.show();
                            }
                        });
                    }
                    Log.e("ed", "msg = " + msg);
                } catch (JSONException ex) {
                    Log.e("ed", "ex = " + ex);
                }
            }
            // Posted after the show this thread posted first, so the dialog exists by then.
            runOnUiThread(new Runnable() { public void run() { progressDialog.dismiss(); } });
        }
    };
}
