/*
 * Drives the filter reminder and the Firebase paths under Robolectric, and checks the notification
 * each one posts and where tapping it leads. Each test starts from AppFlow.start(). posted() reads
 * the first notification, checks its title and text, fires its content intent and returns the
 * Setting intent that this starts. The reminder test sets the picker, fires the alarm this
 * schedules and runs the PushService it starts. The push test runs MyFirebaseMessagingService
 * twice, and the token test runs MyFirebaseInstanceIdService and then reads the push table.
 */
package src.filter.iwater;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.NumberPicker;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The filter reminder, Firebase push messages and token refresh. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshInstall() {
        AppFlow.start();
    }

    /** The one notification posted; tapping it must open Setting: the intent it starts. */
    Intent posted(String title, String text) throws Exception {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        // Sending the PendingIntent makes Robolectric record the started activity, so the next
        // line can read it.
        n.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(Setting.class.getName(), tap.getComponent().getClassName());
        return tap;
    }

    @Test
    public void reminderAlarmPostsNotificationThatOpensSetting() throws Exception {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        setting.findViewById(R.id.dayslayout).performClick();
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker1)).setValue(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.done).performClick();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Drops services started earlier, so the next started service read below is the one the
        // alarm starts.
        shadowOf(app).clearStartedServices();
        // The done click has scheduled one alarm for index 0; firing it sends its PendingIntent at
        // once.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), started.getComponent().getClassName());
        // The service is built from the very intent the alarm started and given one start command,
        // and posted() then finds its notification.
        Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
        posted("IMeter Filter", app.getString(R.string.frontpush) + app.getString(R.string.TipTime1)
                + app.getString(R.string.endpush));
    }

    @Test
    public void pushMessagePostsNotificationAndShowsAlarmOnNextSettingOnly() throws Exception {
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtra("filter", "due"))
                .create().startCommand(0, 1); // data only: no notification, no crash
        Robolectric.buildService(MyFirebaseMessagingService.class,
                new Intent().putExtra("title", "Filter").putExtra("body", "Check it")).create().startCommand(0, 1);
        // The intent from tapping the push notification opens Setting with the alarm view shown.
        Setting next = Robolectric.buildActivity(Setting.class, posted("Filter", "Check it")).setup().get();
        assertEquals(View.VISIBLE, next.findViewById(R.id.alarmview).getVisibility());
        // A Setting started without that intent keeps the view hidden, so the alarm view shows
        // only on the screen the notification opens.
        Setting after = Robolectric.buildActivity(Setting.class).setup().get();
        assertEquals(View.GONE, after.findViewById(R.id.alarmview).getVisibility());
    }

    @Test
    public void tokenRefreshStoresNewTokenInPushTableAndCloudParameter() {
        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, CloudParameter.imeicld);
        // Only one row may hold the token, so the refresh leaves no second entry beside it.
        try (Cursor c = DBHandler.getDatabase(app).query(pushItemDAO.TABLE_NAME,
                new String[]{pushItemDAO.TOKEN}, null, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(token, c.getString(0));
            assertEquals(1, c.getCount());
        }
    }
}
