/*
 * Tests SettingsActivity through its views and dialogs on a Phone with a flash camera, checking
 * what lands in the default SharedPreferences. Each test gets a freshly launched activity, and
 * tearDown closes the Phone. row() finds a setting by its visible label. click() presses a dialog
 * button and then idles the main looper, so work posted by the click has run before the asserts.
 * Two tests go on to launch MainActivity on the same Phone to check what the settings change
 * there.
 */
package flashlight.led.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Phone phone;
    private SharedPreferences prefs;
    private SettingsActivity activity;

    @Before
    public void setUp() {
        phone = new Phone(true);
        // The same default preferences that the activity reads and writes.
        prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);
        activity = phone.launch(SettingsActivity.class).get();
    }

    @After
    public void tearDown() {
        phone.close();
    }

    /** The row a user finds by its label. */
    private View row(int label) {
        return find(activity.getWindow().getDecorView(), activity.getString(label));
    }

    private static View find(View view, String text) {
        // contentEquals compares characters, so styled text still matches. The search is
        // depth-first and returns the first match, or null when no view shows the text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkBoxesShowTheSavedValuesAndSaveEachChange() {
        // Gives every data source empty media info, so that a MediaPlayer the app may create on
        // these clicks can be prepared under ShadowMediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        CheckBox autoOn = activity.findViewById(R.id.cb_auto_on);
        CheckBox ghost = activity.findViewById(R.id.cb_foreground);
        CheckBox vibro = activity.findViewById(R.id.cb_vibro);
        CheckBox sound = activity.findViewById(R.id.cb_sound);
        // With empty preferences, auto-on, ghost mode and vibration default to on and sound to
        // off.
        assertTrue(autoOn.isChecked() && ghost.isChecked() && vibro.isChecked());
        assertFalse(sound.isChecked());

        // The first three are toggled through their rows and sound through its checkbox, so both
        // ways of changing a setting are covered.
        activity.findViewById(R.id.sttng_auto_on).performClick();
        activity.findViewById(R.id.sttng_ghost).performClick();
        activity.findViewById(R.id.sttng_vibro).performClick();
        sound.performClick();
        assertFalse(autoOn.isChecked() || ghost.isChecked() || vibro.isChecked());
        // Each fallback is the opposite of the expected value, so a key that was never written
        // fails the assert.
        assertFalse(prefs.getBoolean("auto_on", true));
        assertFalse(prefs.getBoolean("persistence", true));
        assertFalse(prefs.getBoolean("vibro_fback", true));
        assertTrue(prefs.getBoolean("sound_pref", false));
    }

    @Test
    public void autoOffDialogSavesOnSetOnly() {
        TextView description = activity.findViewById(R.id.offtimer_dscrptn);
        String prefix = activity.getString(R.string.auto_off_dscrptn) + " ";
        String minutes = " " + activity.getString(R.string.minutes);
        // The default auto-off time is 5 minutes.
        assertEquals(prefix + "5" + minutes, description.getText().toString());

        description.performClick();
        AlertDialog dialog = latestDialog();
        SeekBar seekBar = dialog.findViewById(R.id.tmout_seekbar);
        // The seek bar holds minutes minus one: 5 minutes shows as progress 4, and progress 9
        // shows 10 minutes.
        assertEquals(4, seekBar.getProgress());
        seekBar.setProgress(9);
        assertEquals("10" + minutes, ((TextView) dialog.findViewById(R.id.tv_custom_tmout)).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(10, prefs.getInt("off_tout", 0));
        assertEquals(prefix + "10" + minutes, description.getText().toString());

        description.performClick();
        dialog = latestDialog();
        ((SeekBar) dialog.findViewById(R.id.tmout_seekbar)).setProgress(60);
        // Progress 60 shows the infinity sign instead of a number.
        assertEquals("\u221e", ((TextView) dialog.findViewById(R.id.tv_custom_tmout)).getText().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Cancel leaves the earlier value of 10 in place.
        assertEquals(10, prefs.getInt("off_tout", 0));

        description.performClick();
        dialog = latestDialog();
        ((SeekBar) dialog.findViewById(R.id.tmout_seekbar)).setProgress(60);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Set at progress 60 stores 61, which the description shows as infinity.
        assertEquals(61, prefs.getInt("off_tout", 0));
        assertEquals(prefix + "\u221e" + minutes, description.getText().toString());
    }

    @Test
    public void chosenPaletteBecomesTheMainScreensBackground() {
        row(R.string.palette_title).performClick();
        AlertDialog dialog = latestDialog();
        // Picks the third palette entry. The chosen item dismisses the dialog once the looper
        // idles.
        dialog.getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, prefs.getInt("palette", 0));
        assertFalse(dialog.isShowing());
        MainActivity main = phone.launch(MainActivity.class).get();
        // Palette 2 gives the main screen the carbone drawable as its background.
        assertEquals(R.drawable.carbone,
                shadowOf(main.findViewById(R.id.backroundLay).getBackground()).getCreatedFromResId());
    }

    @Test
    public void linkRowsOpenTheStoreThePagesAndTheShareChooser() {
        row(R.string.rate_app).performClick();
        // Checking of started activities is off here, so the market: link to the store starts as
        // it is.
        assertEquals("market://details?id=flashlight.led.flashlight",
                shadowOf(activity).getNextStartedActivity().getDataString());
        row(R.string.facebook_page).performClick();
        assertEquals("https://www.facebook.com/example.page/", shadowOf(activity).getNextStartedActivity().getDataString());
        row(R.string.other_app).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=calendar.good.day",
                shadowOf(activity).getNextStartedActivity().getDataString());
        row(R.string.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // startsWith, because the share text may carry more after the message.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.share_message)));

        // From here a market: link cannot resolve, so the rate row falls back to the store's https
        // page.
        phone.withoutStoreApp();
        row(R.string.rate_app).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=flashlight.led.flashlight",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backAndUpReturnToTheMainScreenWithoutAutoOn() {
        // Back starts MainActivity with sttngs_back set and finishes this activity.
        activity.onBackPressed();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("sttngs_back", false));
        assertTrue(activity.isFinishing());

        SettingsActivity again = phone.launch(SettingsActivity.class).get();
        shadowOf(again).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(again).getNextStartedActivity();
        assertTrue(up.getBooleanExtra("sttngs_back", false));

        // Despite auto-on defaulting to true, the sttngs_back extra leaves the switch off and the
        // torch dark.
        MainActivity main = phone.launch(MainActivity.class, up).get();
        assertFalse(main.switchButton.isChecked());
        assertFalse(phone.torchOn());
    }

    @Test
    public void nativeAdBlockEndsHiddenWhenNoAdFills() {
        // Runs the posted onAdFailedToLoad from the stub AdLoader, which hides the native ad
        // block.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.findViewById(R.id.lnAdmobNativeAds).getVisibility());
    }
}
