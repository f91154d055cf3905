/*
 * Robolectric tests of FiveStarsDialog, hosted in a launched SettingsActivity. They cover how
 * often showAfter prompts, where each star rating leads and which answers stop later prompts.
 * Ratings can lead to the store page, the review listeners or a feedback mail. Dialog counts come
 * from ShadowDialog, and the dialog's memory survives in the default shared preferences, so
 * forget() clears it between cases. Each button press goes through click, which idles the main
 * looper so that posted work has run before the assertions.
 */
package flashlight.led.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RatingBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import flashlight.led.flashlight.ratedialog.FiveStarsDialog;
import flashlight.led.flashlight.util.AppID;

@RunWith(RobolectricTestRunner.class)
public class FiveStarsDialogTest {

    private Phone phone;
    private SettingsActivity activity;
    /**
     * One-element arrays let the listener lambdas, which can only capture effectively final
     * locals, store the star count they receive. Both start at 0.
     */
    private final int[] reviewed = {0}, negative = {0};

    @Before
    public void setUp() {
        phone = new Phone(true);
        activity = phone.launch(SettingsActivity.class).get();
        // Drops the dialogs counted during launch, so shown() counts only those the test opens.
        ShadowDialog.reset();
    }

    @After
    public void tearDown() {
        phone.close();
    }

    private FiveStarsDialog dialog() {
        return new FiveStarsDialog(activity, "support@example.com").setReviewListener(star -> reviewed[0] = star);
    }

    private static int shown() {
        return ShadowDialog.getShownDialogs().size();
    }

    private static void click(android.app.Dialog dialog, int button) {
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        // Any work the click posted, such as a follow-up dialog or a started activity, runs before
        // the caller checks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void rate(FiveStarsDialog dialog, int stars) {
        dialog.showAfter(-1);
        ((RatingBar) dialog.alertDialog.findViewById(R.id.ratingBar)).setRating(stars);
        click(dialog.alertDialog, DialogInterface.BUTTON_POSITIVE);
    }

    private void forget() {
        // Without this, a rating or a never answer from an earlier case would keep the next dialog
        // from showing.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
    }

    @Test
    public void showAfterShowsOnTheFirstCallsAndNotNowStartsAgain() {
        FiveStarsDialog dialog = dialog();
        dialog.showAfter(2);
        dialog.showAfter(2);
        dialog.showAfter(2);
        // Three calls with 2 leave only two shown dialogs. After the negative button, one more
        // call shows again and raises the count to 3.
        assertEquals(2, shown());
        click(dialog.alertDialog, DialogInterface.BUTTON_NEGATIVE);
        dialog.showAfter(2);
        assertEquals(3, shown());
    }

    @Test
    public void ratingsGoToTheStoreTheListenersOrTheFeedbackMail() {
        rate(dialog(), 0);
        // Zero stars start no activity and leave the review listener's value at its initial 0.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, reviewed[0]);

        rate(dialog(), 5);
        // Five stars open the market URI for this package and pass 5 to the review listener.
        assertEquals("market://details?id=flashlight.led.flashlight", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(5, reviewed[0]);

        forget();
        // With a negative listener set, two stars go only to it: it gets 2 and no activity starts.
        rate(dialog().setNegativeReviewListener(star -> negative[0] = star), 2);
        assertEquals(2, negative[0]);
        assertNull(shadowOf(activity).getNextStartedActivity());

        forget();
        rate(dialog(), 3);
        // Three stars with no negative listener open a feedback dialog. The text typed there
        // becomes the mail body.
        android.app.Dialog mail = ShadowDialog.getLatestDialog();
        ((EditText) mail.findViewById(R.id.mssg_text_dialog)).setText("Too dim");
        click(mail, DialogInterface.BUTTON_POSITIVE);
        // The SENDTO mail is wrapped in the EXTRA_INTENT extra of the intent that was started. Its
        // subject packs the app id, version, device, Android version and rating, built with the
        // same AppID helpers.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Too dim", email.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("App (flashlight.led.flashlight), App ver (1.0), Device (" + AppID.getDeviceName()
                + "), Android ver (" + AppID.getAndroidVersion() + "), Rating (3)", email.getStringExtra(Intent.EXTRA_SUBJECT));

        forget();
        // Without a store app, the same five stars fall back to the store's https page for the
        // package.
        phone.withoutStoreApp();
        rate(dialog(), 5);
        assertEquals("https://play.google.com/store/apps/details?id=flashlight.led.flashlight",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void neverARatingOrSentFeedbackStopLaterPrompts() {
        FiveStarsDialog dialog = dialog().showNeverButton(true);
        dialog.showAfter(5);
        // The neutral button is the never button. After it, a second showAfter(5) on the same
        // dialog adds nothing, so the count stays at 1.
        click(dialog.alertDialog, DialogInterface.BUTTON_NEUTRAL);
        dialog.showAfter(5);
        assertEquals(1, shown());

        forget();
        rate(dialog(), 5);
        // After a five-star rating, a fresh dialog's showAfter(5) shows nothing, and the count
        // stays at the rating dialog's 2.
        dialog().showAfter(5);
        assertEquals(2, shown());

        forget();
        rate(dialog(), 1);
        // One star brings the rating dialog (count 3) and then the feedback dialog (4). Sending
        // the feedback starts the mail, and the later showAfter(5) leaves the count at 4.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        dialog().showAfter(5);
        assertEquals(4, shown());
    }
}
