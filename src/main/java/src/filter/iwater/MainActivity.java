package src.filter.iwater;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Login/start screen. It is the one place that sets the program going: record 1 of the item table
 * and the bound BluetoothLeService. Login stores the account and password in record 1 and opens
 * BluetoothScan in user mode.
 */
public class MainActivity extends AppCompatActivity {
    EditText loginemail, loginpassword;
    Button loginbutton;
    TextView forgotlink, engineerlink;
    AlertDialog alertDialog;
    ItemDAO itemDAO;
    Item item1;
    boolean isbound = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            CloudParameter.mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainactivity);
        // The constructor sets the static handle that every ItemDAO method uses.
        itemDAO = new ItemDAO(getApplicationContext());
        if (itemDAO.get(1) == null) {
            ItemDAO.intisql();
        }
        item1 = itemDAO.get(1);

        // Started as well as bound, so the service outlives this screen.
        Intent serviceintent = new Intent(this, BluetoothLeService.class);
        startService(serviceintent);
        isbound = bindService(serviceintent, mServiceConnection, Context.BIND_AUTO_CREATE);

        loginemail = (EditText) findViewById(R.id.loginemail);
        loginpassword = (EditText) findViewById(R.id.loginpassword);
        loginbutton = (Button) findViewById(R.id.loginbutton);
        forgotlink = (TextView) findViewById(R.id.forgotlink);
        engineerlink = (TextView) findViewById(R.id.engineerlink);

        float textSize = CloudParameter.SetTextSize("text",
                (int) (Commomparms.screen_width * 0.03), (int) (Commomparms.screen_hight * 0.03));
        loginemail.setTextSize(textSize);
        loginpassword.setTextSize(textSize);
        loginbutton.setTextSize(textSize);
        forgotlink.setTextSize(textSize);
        engineerlink.setTextSize(textSize);

        // Whatever record 1 holds: the intisql texts on a first start, "" after a logout.
        loginemail.setText(item1.getaccount());
        loginpassword.setText(item1.getPassword());

        loginbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = loginemail.getText().toString().trim();
                String password = loginpassword.getText().toString();
                if (email.length() == 0 || password.length() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Error");
                    builder.setMessage(R.string.main_empty_login);
                    builder.setNeutralButton(R.string.enterShow, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog = builder.show();
                    return;
                }
                item1 = itemDAO.get(1);
                item1.setaccount(email);
                item1.setPassword(password);
                ItemDAO.updata(item1);
                CloudParameter.emailcld = email;
                CloudParameter.usermode = true;

                Intent intent = new Intent();
                intent.setClass(MainActivity.this, BluetoothScan.class);
                startActivity(intent);
            }
        });

        forgotlink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, Forgot.class);
                startActivity(intent);
            }
        });

        engineerlink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Engineer mode is the other mode: a login earlier in this run must not carry over.
                CloudParameter.usermode = false;
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, EngineerPassword.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The service was also started, so it keeps running for the other screens.
        if (isbound) {
            unbindService(mServiceConnection);
        }
        super.onDestroy();
    }
}
