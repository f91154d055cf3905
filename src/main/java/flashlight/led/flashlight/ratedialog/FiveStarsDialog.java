/*
 * Shows a star-rating prompt, limited by a launch counter and two flags kept in the default
 * SharedPreferences. showAfter() counts each call and calls show(). show() builds a fresh
 * AlertDialog unless either the disabled flag or dnt_show_star is set. When OK is pressed,
 * onClick() sends ratings above upperBound to the Play Store. Lower ratings go to a feedback
 * e-mail dialog, or to a NegativeReviewListener if one is set. Any nonzero rating then disables
 * the prompt. The setters return this for chaining and must be called before show() builds the
 * dialog.
 */
package flashlight.led.flashlight.ratedialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRatingBar;

import flashlight.led.flashlight.R;
import flashlight.led.flashlight.util.AppID;

public class FiveStarsDialog implements DialogInterface.OnClickListener
{

	/**
	 * When true, a rating of at least upperBound is reported and the dialog dismissed at once, and
	 * OK never opens the store.
	 */
	public boolean isForceMode = false;
	/**
	 * Ratings above this go to the store and ratings from 1 to this value count as negative; with
	 * the default 4, only 5 stars is positive.
	 */
	public int 	   upperBound = 4;

	private static final String SP_DISABLED 	 = "disabled";
	/**
	 * Count of showAfter() calls; "not now" resets it to 0.
	 */
	private static final String SP_NUM_OF_ACCESS = "numOfAccess";

	public ReviewListener reviewListener;	
	public 	AlertDialog  	 alertDialog;
	/**
	 * Default preferences, so the counter, the disabled flag and dnt_show_star all live in one
	 * store.
	 */
	public 	SharedPreferences sharedPrefs;
	public final Context 		  context;

	private String  supportEmail;
	private String  rateText = null;
	private boolean showNever = false;
	private String  title = null;

	private static final String DEFAULT_TITLE 	   = "Rate this app";
	private static final String DEFAULT_TEXT 	   = "How much do you love our app?";

	private View             dialogView;
	private TextView 	     contentTextView;
	private AppCompatRatingBar ratingBar;
	private NegativeReviewListener negativeReviewListener;

	public FiveStarsDialog(Context context, String supportEmail)
	{
		this.context = context;
		sharedPrefs	 = PreferenceManager.getDefaultSharedPreferences(context);

		this.supportEmail = supportEmail;
	}

	/**
	 * Creates a new view and dialog on every call, reading title, text and showNever at that
	 * moment.
	 */
	private void build()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);

		final LayoutInflater inflater = LayoutInflater.from(context);
		dialogView = inflater.inflate(R.layout.stars, null);

		// Null title or text falls back to the built-in defaults.
		String title     = this.title	 != null ? this.title : DEFAULT_TITLE;
		String rateText  = this.rateText != null ? this.rateText : DEFAULT_TEXT;
		contentTextView = dialogView.findViewById(R.id.text_content);
		contentTextView.setText(rateText);
		ratingBar = dialogView.findViewById(R.id.ratingBar);
		ratingBar.setOnRatingBarChangeListener(new AppCompatRatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// Example with upperBound 4 in force mode: touching 4 stars calls onReview(4) and
				// closes the dialog without OK.
				if(isForceMode && rating >= upperBound) {
					if (reviewListener != null)
						reviewListener.onReview((int) ratingBar.getRating());
					if (alertDialog != null)
						alertDialog.dismiss();
				}
			}
		});
		// Only here is a neutral "never" button added; it has its own listener, which sets
		// dnt_show_star.
		if( showNever )
		{
			alertDialog = builder
					.setTitle(title)
					.setView(dialogView)
					.setNegativeButton(R.string.not_now, this)
					.setPositiveButton(R.string.ok, this)
					.setNeutralButton(R.string.never, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
                            // "dnt_show_star" goes to the default preferences, which show() reads.
                            SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor = myPrefs.edit();
                            editor.putBoolean("dnt_show_star",true);
                            editor.apply();
						}
					}).create();
		}
		else
		{
			alertDialog = builder
					.setTitle(title)
					.setView(dialogView)
					.setNegativeButton(R.string.not_now, this)
					.setPositiveButton(R.string.ok, this)
					.create();
		}
	}

	public FiveStarsDialog showNeverButton( boolean show )
	{
		this.showNever = show;
		return this;
	}

	private void disable()
	{
		// Written to the default preferences, which show() reads through sharedPrefs.
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(SP_DISABLED, true);
		editor.apply();
	}

	private void openMarket()
	{
		// Tries the market: scheme first and falls back to the web store URL when no app handles
		// it.
		String appPackage = context.getPackageName();
		try
		{
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
		}
		catch (ActivityNotFoundException anfe)
		{
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
		}
	}

	public void sendEmail(String mssg, int rating) {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:")); // only email apps should handle this
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
		// Subject example: "App (pkg), App ver (v), Device (d), Android ver (a), Rating (3)".
		String appName = "App (" + context.getPackageName() + ")";
		String appVer = ", App ver (" + AppID.getAppVersion(context) + ")";
		String deviceName = ", Device (" + AppID.getDeviceName() + ")";
		String androidVersion = ", Android ver (" + AppID.getAndroidVersion() + ")";
		String userGrade = ", Rating (" + rating + ")";
		intent.putExtra(Intent.EXTRA_SUBJECT, appName + appVer + deviceName + androidVersion + userGrade);
		intent.putExtra(Intent.EXTRA_TEXT, mssg);
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.send)));
	}

	private void show()
	{
		// Either flag stops the prompt for good; the counter is not checked here.
		if (sharedPrefs.getBoolean(SP_DISABLED, false) || sharedPrefs.getBoolean("dnt_show_star", false))
			return;
		build();
		alertDialog.show();
	}

	public void showAfter(int times)
	{
		// Get shared preferences
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Counts every call, including ones where show() then declines.
		int num = sharedPrefs.getInt(SP_NUM_OF_ACCESS, 0);
		num = num + 1;
		editor.putInt(SP_NUM_OF_ACCESS, num);
		editor.apply();

		// -1 means show on every call; otherwise, with times 3, calls 1 to 3 show and call 4
		// onwards do not.
		if( times == -1 )
			show();
		else if( num <= times )
			show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// User clicked on OK
		if( which == DialogInterface.BUTTON_POSITIVE )
		{
			// The float rating is truncated, so 3.5 stars becomes 3.
			final int rating = (int) ratingBar.getRating();
			// Zero means no star was picked; returning here skips disable(), so the prompt can
			// appear again.
			if(rating == 0)
				return;
			if( rating > upperBound )
			{
				if( !isForceMode )
					openMarket();
			}

			else
			{
				// With no negative listener, a built-in feedback dialog opens; pressing Send
				// e-mails the text and sets dnt_show_star.
				if(negativeReviewListener == null) {
					final View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_send_mail, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
					builder.setTitle(R.string.what_you_didnt_like);
					builder.setView(inflate);
					builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							String mssg = ((EditText) inflate.findViewById(R.id.mssg_text_dialog)).getText().toString();
							sendEmail(mssg, rating);
							SharedPreferences.Editor editor = sharedPrefs.edit();
							editor.putBoolean("dnt_show_star",true);
							editor.apply();
						}
					});
					builder.create();
					builder.show();
				}
				else
					negativeReviewListener.onNegativeReview(rating);
			}
            // Any nonzero rating marks the prompt disabled, so show() shows it no more.
            disable();
			// onReview fires here only for ratings above upperBound.
			if( rating > upperBound && reviewListener != null )
				reviewListener.onReview(rating);
		}
		if( which == DialogInterface.BUTTON_NEUTRAL )
        {
            disable();
            SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = myPrefs.edit();
            editor.putBoolean("dnt_show_star",true);
            editor.apply();
        }

		// "Not now" resets the counter, so showAfter(times) starts counting again from the next
		// call.
		if( which == DialogInterface.BUTTON_NEGATIVE )
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putInt(SP_NUM_OF_ACCESS, 0);
			editor.apply();
		}
		// Dismissed, so its window goes with it; the next show builds a new one.
		alertDialog.dismiss();
	}

	public FiveStarsDialog setTitle(String title) {
		this.title = title;
		return this;
	}

	public FiveStarsDialog setSupportEmail(String supportEmail) {
		this.supportEmail = supportEmail;
		return this;
	}

	public FiveStarsDialog setRateText(String rateText) {
		this.rateText = rateText;
		return this;
	}

	public FiveStarsDialog setForceMode(boolean isForceMode) {
		this.isForceMode = isForceMode;
		return this;
	}

	public FiveStarsDialog setUpperBound(int upperBound) {
		this.upperBound = upperBound;
		return this;
	}

	public FiveStarsDialog setNegativeReviewListener(NegativeReviewListener negativeReviewListener){
		this.negativeReviewListener = negativeReviewListener;
		return this;
	}

	public FiveStarsDialog setReviewListener(ReviewListener reviewListener) {
		this.reviewListener = reviewListener;
		return this;
	}
}
