/*
 * Robolectric tests of MainActivity, driven through a Phone object that launches and closes
 * activities, runs started services and reports the torch state. The tests check the launch views,
 * the screen-light fallback without a flash and what the switch changes on screen. They also cover
 * mode selection and its restore, the auto-off countdown, auto-on, battery icons, toggle feedback,
 * the camera permission flow, the rating prompt, the return from ScreenActivity and the settings
 * button. Each test gets a new Phone that is closed afterwards, and preferences written before a
 * launch set its starting state.
 */
package flashlight.led.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Phone phone;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        phone = new Phone(true);
        // The tests seed these default preferences with keys such as auto_on, off_tout, last_on,
        // svd_pos and sound_pref before launching.
        prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);
    }

    @After
    public void tearDown() {
        phone.close();
    }

    private static int resId(ImageView view) {
        // The resource id that Robolectric recorded when the drawable was created tells which icon
        // is showing.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock and runs everything that falls due, including delayed
        // countdown ticks; idle(0) runs only work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void launchShowsTheMainViewsOnTheDefaultPalette() {
        MainActivity activity = phone.launch(MainActivity.class).get();
        for (int id : new int[]{R.id.led_image, R.id.switcher, R.id.bat_lvl_lay, R.id.off_timer_tv,
                R.id.linearTimer, android.R.id.list, R.id.bttn_screen, R.id.bttn_sttngs}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals(R.drawable.main_gradient,
                shadowOf(activity.findViewById(R.id.backroundLay).getBackground()).getCreatedFromResId());
        // No ad fills here: the banner container stays empty and nothing breaks.
        idle(1);
        assertEquals(0, ((android.view.ViewGroup) activity.findViewById(R.id.bannerAdContainer)).getChildCount());
    }

    @Test
    public void withoutFlashTheScreenLightOpens() {
        // Without FEATURE_CAMERA_FLASH, onCreate alone starts ScreenActivity and finishes the main
        // screen, so the activity is only built up to create.
        shadowOf(phone.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchTurnsTheTorchIconBatteryRowAndScreenOnFlagOnAndOff() {
        // With auto_on false, the launch leaves the torch off, so the first click turns it on.
        prefs.edit().putBoolean("auto_on", false).apply();
        MainActivity activity = phone.launch(MainActivity.class).get();
        ImageView led = activity.findViewById(R.id.led_image);
        assertFalse(phone.torchOn());
        assertEquals(R.drawable.ic_led_off, resId(led));

        activity.switchButton.performClick();
        phone.runServices();
        assertTrue(phone.torchOn());
        assertEquals(R.drawable.ic_led_on, resId(led));
        assertEquals(View.VISIBLE, activity.batLevelLay.getVisibility());
        // When on, the icon is ic_led_on, the battery row is visible and FLAG_KEEP_SCREEN_ON is
        // set. The second click must undo all three, with the row INVISIBLE rather than GONE.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        activity.switchButton.performClick();
        phone.runServices();
        assertFalse(phone.torchOn());
        assertEquals(R.drawable.ic_led_off, resId(led));
        assertEquals(View.INVISIBLE, activity.batLevelLay.getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void chosenModeIsHighlightedAndRestoredOnTheNextLaunch() {
        prefs.edit().putBoolean("auto_on", false).apply();
        MainActivity activity = phone.launch(MainActivity.class).get();
        SnappingRecyclerView list = activity.mSnappingRecyclerView;
        // Adapter positions run far past the item count, and the test takes the view at 2816 + 3
        // straight from the layout manager.
        View item = list.getLayoutManager().findViewByPosition(2816 + 3);
        // Scroll the "2" item near the centre; the list snaps it there and selects it.
        list.smoothScrollBy((item.getLeft() + item.getRight()) / 2 - list.getWidth() / 2 + 7, 0);
        idle(2);
        // The stored selection is the adapter position itself. The highlight replaces the
        // adapter's default colour and background with green_highlight and rectangle2.
        assertEquals(2819, activity.LAST_SELECTED_POS);
        assertEquals(ContextCompat.getColor(activity, R.color.green_highlight),
                ((TextView) item.findViewById(R.id.item_tview)).getCurrentTextColor());
        assertEquals(R.drawable.rectangle2, shadowOf(item.findViewById(R.id.circle_view).getBackground()).getCreatedFromResId());

        phone.close();
        // Closing and relaunching gives back the same position, so the selection survives across
        // launches.
        assertEquals(2819, phone.launch(MainActivity.class).get().LAST_SELECTED_POS);
    }

    @Test
    public void countdownCountsDownAndSixtyOneMeansNever() {
        // With off_tout 1, the countdown starts at 01:00 when the switch turns on, and ten seconds
        // of looper time bring it to 00:50.
        prefs.edit().putBoolean("auto_on", false).putInt("off_tout", 1).apply();
        MainActivity activity = phone.launch(MainActivity.class).get();
        TextView countdown = activity.findViewById(R.id.off_timer_tv);
        activity.switchButton.performClick();
        assertEquals("01:00", countdown.getText().toString());
        idle(10);
        assertEquals("00:50", countdown.getText().toString());
        phone.close();

        // off_tout 61 shows the infinity sign instead of a time. last_on is reset to 0 here
        // because a recent last_on brings the torch back on at launch, as
        // runningTimerResumesAfterRelaunch shows.
        prefs.edit().putInt("off_tout", 61).putLong("last_on", 0).apply();
        activity = phone.launch(MainActivity.class).get();
        activity.switchButton.performClick();
        assertEquals("\u221E", ((TextView) activity.findViewById(R.id.off_timer_tv)).getText().toString());
    }

    @Test
    public void runningTimerResumesAfterRelaunch() {
        // Even with auto_on off, a last_on 119.5 s in the past brings the switch and torch on at
        // launch, and the countdown reads 03:00.
        prefs.edit().putBoolean("auto_on", false)
                .putLong("last_on", System.currentTimeMillis() - 119_500).apply(); // launch takes some ms
        MainActivity activity = phone.launch(MainActivity.class).get();
        assertTrue(activity.switchButton.isChecked());
        assertTrue(phone.torchOn());
        assertEquals("03:00", ((TextView) activity.findViewById(R.id.off_timer_tv)).getText().toString());
    }

    @Test
    public void autoOnStartsTheTorchAtLaunch() {
        // With no auto_on value in the preferences, the launch alone turns the switch and the
        // torch on.
        MainActivity activity = phone.launch(MainActivity.class).get();
        assertTrue(activity.switchButton.isChecked());
        assertTrue(phone.torchOn());
    }

    @Test
    public void batteryRowShowsTheLevel() {
        MainActivity activity = phone.launch(MainActivity.class).get();
        // Pairs of level and expected icon. Each level is sent in a battery broadcast with scale
        // 100, and the text shows it with a percent sign.
        int[][] cases = {{90, R.mipmap.bat100}, {60, R.mipmap.bat80}, {45, R.mipmap.bat50}, {10, R.mipmap.bat_min}};
        for (int[] c : cases) {
            phone.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, c[0]).putExtra(BatteryManager.EXTRA_SCALE, 100));
            // Delivers the broadcast to the activity's receiver before the text and icon are read.
            idle(0);
            assertEquals(c[0] + "%", activity.batLevelTv.getText().toString());
            assertEquals(c[1], resId(activity.batLevelImg));
        }
    }

    @Test
    public void toggleVibratesAndTicks() throws Exception {
        // Robolectric's media player needs media info for a data source before it can prepare and
        // start; this provider answers every source with a default one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        prefs.edit().putBoolean("auto_on", false).putBoolean("sound_pref", true).apply();
        MainActivity activity = phone.launch(MainActivity.class).get();
        activity.switchButton.performClick();
        ShadowVibrator vibrator = shadowOf(activity.vibe);
        assertEquals(25, vibrator.getMilliseconds());
        // mediaPlayer is read by reflection, and the click must have left it in the STARTED state.
        Field player = MainActivity.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        assertEquals(ShadowMediaPlayer.State.STARTED,
                shadowOf((android.media.MediaPlayer) player.get(activity)).getState());
    }

    @Test
    public void cameraPermissionIsAskedExplainedAndItsDenialKeepsTheSwitchOff() throws Exception {
        shadowOf(phone.app).denyPermissions(Manifest.permission.CAMERA);
        // A saved mode position that the grant at the end of the test must use.
        prefs.edit().putInt("svd_pos", 2816 + 10).apply();
        MainActivity activity = phone.launch(MainActivity.class).get();
        String[] camera = {Manifest.permission.CAMERA};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        activity.switchButton.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        shadowOf(phone.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // The test answers the request itself, with request code 0 and a denial. With the
        // rationale flag set, the switch falls back to off and the torch stays off.
        activity.onRequestPermissionsResult(0, camera, denied);
        assertFalse(activity.switchButton.isChecked());
        assertFalse(phone.torchOn());

        // Next try: the rationale first, then the request through its OK button
        activity.switchButton.performClick();
        androidx.appcompat.app.AlertDialog rationale = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // A new request object shows that the rationale's OK button asked for the permission
        // again.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

        // "Don't ask again": a dialog leads to the app's settings page.
        shadowOf(phone.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        // With the rationale flag cleared, the denial leads to a dialog whose positive button
        // opens the app details settings.
        activity.onRequestPermissionsResult(0, camera, denied);
        assertFalse(activity.switchButton.isChecked());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Granted at last: the torch comes on in the saved mode, the fastest strobe.
        shadowOf(phone.app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(0, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        phone.runServices();
        assertTrue(activity.switchButton.isChecked());
        // After the grant, the torch runs in the saved mode, and at least two entries from
        // phone.intervals(500) are the check for it.
        assertTrue(phone.intervals(500).size() >= 2);
    }

    @Test
    public void ratingDialogShowsOnTheThirdLaunchOnly() {
        for (int launch = 1; launch <= 4; launch++) {
            phone.launch(MainActivity.class);
            phone.close();
            // ShadowDialog counts are cumulative across the loop. Counts of 0, 0, 1, 1 mean the
            // prompt appeared on the third launch and not again on the fourth.
            assertEquals(launch >= 3 ? 1 : 0, ShadowDialog.getShownDialogs().size());
        }
        Dialog rating = ShadowDialog.getShownDialogs().get(0);
        // The shown dialog is the rating prompt, identified by its btnGiveStars view.
        assertNotNull(rating.findViewById(R.id.btnGiveStars));
    }

    @Test
    public void screenLightReturnsWithoutAutoOn() {
        ActivityController<MainActivity> controller = phone.launch(MainActivity.class);
        MainActivity activity = controller.get();
        // With auto_on at its default, the torch is on after launch, so this click turns it off.
        activity.switchButton.performClick();
        phone.runServices();
        assertFalse(phone.torchOn());

        activity.findViewById(R.id.bttn_screen).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScreenActivity.class.getName(), forResult.intent.getComponent().getClassName());
        // ScreenActivity is built from the captured intent; a screenBrightness of 1f is
        // BRIGHTNESS_OVERRIDE_FULL.
        ScreenActivity screen = Robolectric.buildActivity(ScreenActivity.class, forResult.intent).setup().get();
        WindowManager.LayoutParams window = screen.getWindow().getAttributes();
        assertEquals(1f, window.screenBrightness, 0f);
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // The result arrives while the main screen is stopped, as it would when coming back from
        // another activity. On restart and resume, RESULT_OK must keep auto-on from switching the
        // torch back on.
        controller.pause().stop();
        shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        controller.restart().resume();
        phone.runServices();
        assertFalse(activity.switchButton.isChecked());
        assertFalse(phone.torchOn());
    }

    @Test
    public void settingsButtonOpensSettingsAndLogsTheEvent() {
        MainActivity activity = phone.launch(MainActivity.class).get();
        // Opening settings finishes the main screen and leaves the torch off. The click is logged
        // under the FirebaseAnalytics tag with the button's id name in the message.
        activity.findViewById(R.id.bttn_sttngs).performClick();
        phone.runServices();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(phone.torchOn());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.contains("bttn_sttngs")));
    }
}
