/*
 * Tests the first screens. Exemption's accept frame starts nothing unless the tick is set, and
 * login stores the account in record 1 and in CloudParameter. Empty fields give an Error dialog,
 * and the engineer link checks a code before it opens BluetoothScan. AppFlow.start() supplies the
 * login screen with the fresh-install record, and AppFlow.follow() is used to reach each next
 * activity.
 */
package src.filter.iwater;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: terms, login and engineer access. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void acceptWithoutTickStays() {
        Exemption terms = Robolectric.buildActivity(Exemption.class).setup().get();
        terms.findViewById(R.id.acceptframe).performClick();
        // No started activity means the terms screen stayed.
        assertNull(shadowOf(terms).getNextStartedActivity());
        // Ticked and unticked again: still nothing.
        terms.findViewById(R.id.linearLayout).performClick();
        // The second tap on the tick row clears the tick again.
        terms.findViewById(R.id.linearLayout).performClick();
        terms.findViewById(R.id.acceptframe).performClick();
        assertNull(shadowOf(terms).getNextStartedActivity());
    }

    @Test
    public void freshInstallGetsRecordOneAndLoginStoresIt() {
        MainActivity login = AppFlow.start();
        ItemDAO dao = new ItemDAO(login);
        // Record 1 of a fresh install holds the word "email" as its account until a login replaces
        // it.
        assertEquals("email", dao.get(1).getaccount());
        assertNotNull(CloudParameter.mBluetoothLeService);

        ((EditText) login.findViewById(R.id.loginemail)).setText("alice@example.com");
        ((EditText) login.findViewById(R.id.loginpassword)).setText("alice123");
        login.findViewById(R.id.loginbutton).performClick();

        // Reaching the scan screen comes first; the stored values are checked after it.
        AppFlow.follow(login, BluetoothScan.class);
        assertEquals("alice@example.com", dao.get(1).getaccount());
        assertEquals("alice123", dao.get(1).getPassword());
        assertEquals("alice@example.com", CloudParameter.emailcld);
        // Logging in with an account sets user mode, while the engineer code below clears it.
        assertTrue(CloudParameter.usermode);
    }

    @Test
    public void emptyEmailOrPasswordShowsErrorAndStoresNothing() {
        MainActivity login = AppFlow.start();
        ((EditText) login.findViewById(R.id.loginemail)).setText("");
        login.findViewById(R.id.loginbutton).performClick();
        ((EditText) login.findViewById(R.id.loginemail)).setText("a@b.c");
        ((EditText) login.findViewById(R.id.loginpassword)).setText("");
        // Each empty field is tried on its own; only the dialog from the last try is read.
        login.findViewById(R.id.loginbutton).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        // The placeholder account is unchanged, so neither failed try wrote the record.
        assertEquals("email", new ItemDAO(login).get(1).getaccount());
    }

    @Test
    public void engineerCodeOpensScanElseError() {
        MainActivity login = AppFlow.start();
        login.findViewById(R.id.engineerlink).performClick();
        EngineerPassword engineer = AppFlow.follow(login, EngineerPassword.class);

        ((EditText) engineer.findViewById(R.id.editpwd)).setText("5577");
        // A wrong code leaves the engineer screen open; 5578 on the next try opens the scan in
        // engineer mode.
        engineer.findViewById(R.id.enterlayout).performClick();
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(engineer).getNextStartedActivity());

        ((EditText) engineer.findViewById(R.id.editpwd)).setText("5578");
        engineer.findViewById(R.id.enterlayout).performClick();
        AppFlow.follow(engineer, BluetoothScan.class);
        assertFalse(CloudParameter.usermode);
    }
}
