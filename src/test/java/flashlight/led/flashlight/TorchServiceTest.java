/*
 * Runs MainActivity and TorchService together on a Phone and checks the torch through the shadow
 * camera. Each test creates its own Phone, and tearDown closes it. launchInMode() closes whatever
 * is running, saves a mode and relaunches, so each mode starts from a freshly built service. The
 * rhythm of the flashing modes is measured in real time with Phone.intervals().
 */
package flashlight.led.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The torch as MainActivity and TorchService drive it together. The modes run on the service's
 * Timer threads in real time, so their rhythm is read from the camera's torch state.
 */
@RunWith(RobolectricTestRunner.class)
public class TorchServiceTest {

    private Phone phone;

    @After
    public void tearDown() {
        phone.close();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(phone.app);
    }

    private MainActivity launchInMode(int mode) {
        // Destroys the previous activity and service, so the next launch builds a new
        // TorchService.
        phone.close();
        // Mode 10, for example, is saved as 2826.
        prefs().edit().putInt("svd_pos", 2816 + mode).apply();
        return phone.launch(MainActivity.class).get();
    }

    @Test
    public void modesGiveSteadyLightStrobeAndSos() throws Exception {
        phone = new Phone(true);
        launchInMode(1);
        assertTrue(phone.torchOn());
        // Steady light: no change at all in 500 ms.
        assertTrue(phone.intervals(500).isEmpty());

        // Mode 10: (300 - 2000) * 10 / 9 + 2000 = 112 ms
        launchInMode(10);
        List<Long> strobe = phone.intervals(1200);
        // At about 112 ms per change, 1200 ms gives around 10 intervals. Asking for 6 leaves room
        // for slow scheduling, and the mean may be off by up to 35 ms.
        assertTrue(strobe.size() >= 6);
        long sum = 0;
        for (long interval : strobe) sum += interval;
        assertEquals(112, sum / strobe.size(), 35);

        launchInMode(0);
        List<Long> sos = phone.intervals(3700);
        int shortOnes = 0;
        while (sos.get(shortOnes) < 700) assertEquals(400, sos.get(shortOnes++), 150);
        assertTrue("short toggles " + sos, shortOnes >= 4 && shortOnes <= 6);
        assertEquals(1000, sos.get(shortOnes), 200);

        // SOS chosen right after a strobe went dark still opens with a flash.
        MainActivity activity = launchInMode(2);
        // Waits for the strobe to light and then go dark, then switches to SOS (position 2816) at
        // that dark moment.
        Thread.sleep(100);
        while (!phone.torchOn()) Thread.sleep(2);
        while (phone.torchOn()) Thread.sleep(2);
        activity.LAST_SELECTED_POS = 2816;
        activity.onToggleClicked();
        Thread.sleep(200);
        assertTrue(phone.torchOn());
    }

    @Test
    public void autoOffAlarmTurnsTheTorchAndTheSwitchOff() {
        phone = new Phone(true);
        MainActivity activity = phone.launch(MainActivity.class).get();
        assertTrue(phone.torchOn());
        ShadowAlarmManager alarms = shadowOf(phone.app.getSystemService(AlarmManager.class));
        // Launching with auto-on lights the torch and schedules the auto-off alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);

        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // Handles the service stop or start that the alarm caused, then idles again so the switch
        // is updated.
        phone.runServices();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(phone.torchOn());
        assertFalse(activity.switchButton.isChecked());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void ghostModeKeepsTheTorchOnWithItsNotificationAfterLeaving() {
        phone = new Phone(true);
        ActivityController<MainActivity> controller = phone.launch(MainActivity.class);
        // Leaving without destroying the activity. Ghost mode (persistence), on by default, keeps
        // the service in the foreground.
        controller.pause().stop();
        phone.runServices();
        assertTrue(phone.torchOn());
        Notification notification = shadowOf(phone.torchService()).getLastForegroundNotification();
        assertEquals(phone.app.getString(R.string.auto_foreground_title),
                notification.extras.getString(Notification.EXTRA_TITLE));
        // The text shows the default auto-off time of 5 minutes.
        assertEquals(phone.app.getString(R.string.auto_off_dscrptn) + " 5 " + phone.app.getString(R.string.minutes),
                notification.extras.getString(Notification.EXTRA_TEXT));

        phone.close();
        // With ghost mode off, leaving the app turns the torch off.
        prefs().edit().putBoolean("persistence", false).apply();
        controller = phone.launch(MainActivity.class);
        assertTrue(phone.torchOn());
        controller.pause().stop();
        phone.runServices();
        assertFalse(phone.torchOn());
    }

    @Test
    public void cameraFailureIsShownAndClosesTheApp() {
        // The flash feature and permission are present but no camera exists, so opening the torch
        // fails.
        phone = new Phone(false);
        MainActivity activity = phone.launch(MainActivity.class).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(phone.app.getString(R.string.error_camera_unavailable)));
        assertTrue(activity.isFinishing());
    }
}
