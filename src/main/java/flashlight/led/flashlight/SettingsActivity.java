/*
 * Runs the app's settings screen, where checkbox rows and dialogs read and write default shared
 * preferences, and shows ads from the Facebook Audience Network and AdMob SDKs. onCreate restores
 * each checkbox from its preference key before it attaches the listeners, so only user changes are
 * written back and logged to Firebase Analytics. The auto-off dialog maps a seekbar of 0 to 60
 * onto 1 to 61 minutes, where 61 means no timeout, and keeps currOffToutInMin, the stored value
 * and the subtitle in step. Back and the toolbar home button show an interstitial that has
 * finished loading, Facebook first, and otherwise or once that ad closes go to backToMain.
 */
package flashlight.led.flashlight;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import flashlight.led.flashlight.base.BaseActivity;
import flashlight.led.flashlight.nativeads.NativeTemplateStyle;
import flashlight.led.flashlight.nativeads.TemplateView;
import flashlight.led.flashlight.util.PrefsUtil;

public class SettingsActivity extends BaseActivity {

    /**
     * Subtitle under the auto-off row; onCreate and the dialog's Set button both rewrite it from
     * currOffToutInMin.
     */
    public TextView offTimerSub;
    /**
     * Auto-off timeout in minutes, kept in the range 1 to 61, where 61 is the "no timeout" value
     * shown as the infinity sign; onCreate replaces the initial 1 with the stored value, which
     * defaults to 5.
     */
    public int currOffToutInMin = 1;
    boolean readyToPurchase = false;
    public SharedPreferences prefs;
    boolean autoOn, sound, vibro, persist;
    /**
     * Stays null until sound is on at startup or the sound box is checked; each check releases the
     * old player before making a new one, and onDestroy releases the last.
     */
    public MediaPlayer mediaPlayer;
    public Vibrator vibe;
    private TextView txtTitle;
    private TextView txtSubTitle;
    private LinearLayout mFaceNativeAdsContainer;
    private NativeBannerAd mFbNativeBannerAd;
    private UnifiedNativeAdView lnAdmobNative;
    private ImageView iconAdmobNative;
    private InterstitialAd mFaceInterstitialAd;
    /**
     * Written with its full name because the Facebook InterstitialAd import already takes the
     * short name; it is only created after the Facebook interstitial reports an error.
     */
    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;
    public FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow is handled here; other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                // The same ad-or-leave order as onBackPressed, so the up arrow and the back key
                // behave alike.
                if (mFaceInterstitialAd != null && mFaceInterstitialAd.isAdLoaded()) {
                    mFaceInterstitialAd.show();
                } else if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    backToMain();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // findViewById returns null if the layout has no toolbar view, so the title is set only
        // when one exists.
        if (toolbar != null) {
            toolbar.setTitle(R.string.action_settings);
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Kept in a field because the vibration checkbox listener uses it later for its 25 ms
        // feedback pulse.
        vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        final AppCompatCheckBox cbAutoOn = findViewById(R.id.cb_auto_on);
        final AppCompatCheckBox cbForeground = findViewById(R.id.cb_foreground);
        final AppCompatCheckBox cbVibro = findViewById(R.id.cb_vibro);
        final AppCompatCheckBox cbSound = findViewById(R.id.cb_sound);
        offTimerSub = findViewById(R.id.offtimer_dscrptn);
        RelativeLayout vibroLayout = findViewById(R.id.sttng_vibro);
        RelativeLayout autoOnLayout = findViewById(R.id.sttng_auto_on);
        RelativeLayout ghostLayout = findViewById(R.id.sttng_ghost);
        PackageManager pm = getPackageManager();
        // Without a camera flash, the auto-on and ghost rows are hidden and get no row click
        // handlers; their checkboxes still get listeners below.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            autoOnLayout.setVisibility(View.GONE);
            ghostLayout.setVisibility(View.GONE);
        } else {
            // Clicking anywhere on a row toggles its checkbox, which then runs the checkbox's
            // change listener, so the row and the box save in the same way.
            autoOnLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cbAutoOn.toggle();
                }
            });
            ghostLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cbForeground.toggle();
                }
            });
        }
        vibroLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbVibro.toggle();
            }
        });
        // Defaults used when a key was never written: auto_on true, persistence true, sound_pref
        // false, vibro_fback true, off_tout 5 minutes.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        autoOn = prefs.getBoolean("auto_on", true);
        persist = prefs.getBoolean("persistence", true);
        sound = prefs.getBoolean("sound_pref", false);
        vibro = prefs.getBoolean("vibro_fback", true);
        currOffToutInMin = prefs.getInt("off_tout", 5);
        // These setChecked calls run before any change listener is attached, so restoring the
        // saved state neither rewrites preferences nor logs analytics events.
        cbAutoOn.setChecked(autoOn);
        cbForeground.setChecked(persist);
        cbVibro.setChecked(vibro);
        cbSound.setChecked(sound);
        // Only prepares the player when sound was already on; nothing is played here.
        if (sound) {
            mediaPlayer = MediaPlayer.create(this, R.raw.sound_tick);
        }
        // Example: a stored 5 gives the number "5", and a stored 61 gives the infinity sign; both
        // are then wrapped in the description and "minutes" strings.
        String offTimerStr = currOffToutInMin == 61 ? "\u221e" : currOffToutInMin + "";
        offTimerStr = getString(R.string.auto_off_dscrptn) + " " + offTimerStr + " " + getString(R.string.minutes);
        offTimerSub.setText(offTimerStr);
        cbAutoOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply() writes in the background without blocking the UI thread; the other
                // checkbox listeners save their keys the same way.
                prefs.edit().putBoolean("auto_on", isChecked).apply();
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "cb_auto_on");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "AutoON");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "checkbox");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        });
        cbForeground.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("persistence", isChecked).apply();
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "cb_foreground");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "GhostMode");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "checkbox");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        });
        cbVibro.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unlike the other boxes, this one logs no analytics event; checking it gives a
                // short vibration as a sample of the feedback.
                prefs.edit().putBoolean("vibro_fback", isChecked).apply();
                if (isChecked) {
                    vibe.vibrate(25);
                }
            }
        });
        cbSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("sound_pref", isChecked).apply();
                // Turning sound on plays the tick once as a preview; turning it off only saves the
                // flag and keeps any existing player.
                if (isChecked) {
                    // A playing clip is stopped before release, and in both branches a fresh
                    // player is made so start() always begins from the start of the tick.
                    if (null != mediaPlayer && mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = MediaPlayer.create(SettingsActivity.this, R.raw.sound_tick);
                    } else {
                        if (null != mediaPlayer) mediaPlayer.release();
                        mediaPlayer = MediaPlayer.create(SettingsActivity.this, R.raw.sound_tick);
                    }
                    mediaPlayer.start();
                }
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "cb_sound");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Sound");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "checkbox");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        });
        // Three views share the ad slot: a wrapper, the Facebook banner container and the AdMob
        // template; the callbacks below set which of them is visible.
        final LinearLayout lnAdmobNativeAds = findViewById(R.id.lnAdmobNativeAds);
        final LinearLayout nativeBannerAdContainer = findViewById(R.id.faceNativeAdsContainer);
        final TemplateView admobNativeView = findViewById(R.id.admobNativeView);
        final NativeBannerAd mNativeBannerAd = new NativeBannerAd(this, getResources().getString(R.string.facebook_native_ads_id));
        // Falls back to an AdMob native ad when the Facebook banner fails to load
        mNativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // The AdMob request is built only inside this error callback, so it is never made
                // while a Facebook banner loads.
                AdLoader adLoader = new AdLoader.Builder(SettingsActivity.this, getString(R.string.admob_nativ_id))
                        .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                            @Override
                            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                                // The wrapper is shown and the Facebook container hidden so only
                                // the AdMob template fills the slot.
                                lnAdmobNativeAds.setVisibility(View.VISIBLE);
                                nativeBannerAdContainer.setVisibility(View.GONE);
                                admobNativeView.setVisibility(View.VISIBLE);
                                admobNativeView.setNativeAd(unifiedNativeAd);
                            }
                        })
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                // When both networks fail, the whole wrapper is hidden so no empty
                                // ad space remains.
                                lnAdmobNativeAds.setVisibility(View.GONE);
                            }
                        })
                        .build();
                adLoader.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Renders the loaded banner at the SDK's fixed 100-unit height layout and adds it
                // to the container; the AdMob template is hidden.
                View adView = NativeBannerAdView.render(SettingsActivity.this, mNativeBannerAd, NativeBannerAdView.Type.HEIGHT_100);
                nativeBannerAdContainer.addView(adView);
                lnAdmobNativeAds.setVisibility(View.VISIBLE);
                nativeBannerAdContainer.setVisibility(View.VISIBLE);
                admobNativeView.setVisibility(View.GONE);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        mNativeBannerAd.loadAd();
        // The interstitial is requested at startup so it can be ready when the user leaves through
        // back or home.
        loadFacebookInterstitial();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Builds and shows the auto-off dialog each time it is called; the View parameter is not read.
     */
    public void setOffInterval(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        View rootView = getLayoutInflater().inflate(R.layout.dialog_off_tout, null);
        builder.setView(rootView);
        final AppCompatSeekBar sbTimeout = rootView.findViewById(R.id.tmout_seekbar);
        final TextView tvCustomTimeout = rootView.findViewById(R.id.tv_custom_tmout);

        // The last seekbar position (max + 1 minutes) means no timeout
        sbTimeout.setMax(60);
        // With max 60 the "no timeout" value is 61, so any other stored value is shown as a minute
        // count.
        if (currOffToutInMin != sbTimeout.getMax() + 1) {
            tvCustomTimeout.setText(currOffToutInMin + " " + getString(R.string.minutes));
        } else {
            tvCustomTimeout.setText("\u221e");
        }
        // Positions are one less than minutes, e.g. 5 minutes puts the thumb at 4 and 61 puts it
        // at 60, the far end.
        sbTimeout.setProgress(currOffToutInMin - 1);
        sbTimeout.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows the minutes the current position stands for; only position 60 (61 minutes)
                // is shown as infinity.
                if (progress + 1 != seekBar.getMax() + 1) {
                    tvCustomTimeout.setText(progress + 1 + " " + getString(R.string.minutes));
                } else {
                    tvCustomTimeout.setText("\u221e");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        builder.setTitle(getString(R.string.auto_off_title));
        builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the thumb only when Set is pressed, so moving it and then pressing back
                // changes nothing; e.g. position 29 stores 30.
                currOffToutInMin = sbTimeout.getProgress() + 1;
                String offTimerStr;
                prefs.edit().putInt("off_tout", currOffToutInMin).apply();
                offTimerStr = currOffToutInMin == 61 ? "\u221e" : currOffToutInMin + "";
                offTimerStr = getString(R.string.auto_off_dscrptn) + " " + offTimerStr + " " + getString(R.string.minutes);
                offTimerSub.setText(offTimerStr);
            }
        });
        // A null listener makes the back button just close the dialog.
        builder.setNegativeButton(R.string.back, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void onRateClick(View v) {
        final String appPackageName = getPackageName();
        // The market scheme opens the store app; if no activity can handle it, startActivity
        // throws ActivityNotFoundException and the web store page opens in a browser instead.
        try {
            String url = "market://details?id=" + appPackageName;
            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(in);
        } catch (ActivityNotFoundException anfe) {
            String url = "https://play.google.com/store/apps/details?id="
                    + appPackageName;
            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(in);
        }
    }

    public void onFbClick(View v) {
        Intent intentFb = new Intent(Intent.ACTION_VIEW, Uri
                .parse("https://www.facebook.com/example.page/"));
        startActivity(intentFb);
    }

    /**
     * Opens another app's store page in a browser or store app, then logs the click as a
     * select-content event.
     */
    public void onKcClick(View v) {
        Intent intentKc = new Intent(Intent.ACTION_VIEW, Uri
                .parse("https://play.google.com/store/apps/details?id=calendar.good.day"));
        startActivity(intentKc);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "sttng_other_app");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "KClink");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

    }

    /**
     * Logs the share event first, then opens the system chooser with a text message that ends with
     * the app's store link.
     */
    public void onShareClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "sttng_share");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Share");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);

        String msg = getString(R.string.share_message) + "\n" + "http://play.google.com/store/apps/details?id=flashlight.led.flashlight";
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
    }

    /**
     * Builds "<url>?id=<package name>"; the flags keep the opened page out of history and start it
     * as a separate document task.
     */
    public Intent rateIntentForUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, getPackageName())));
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        intent.addFlags(flags);
        return intent;
    }

    /**
     * Single-choice list whose checked row is the stored palette index (0 if none); picking a row
     * saves the index and closes the dialog at once, and OK just closes it.
     */
    public void setPalette(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setTitle(R.string.palette_title);
        builder.setSingleChoiceItems(PrefsUtil.getPaletteNamesArray(), prefs.getInt("palette", 0),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                prefs.edit().putInt("palette", item).apply();
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Starts MainActivity with the sttngs_back extra set to true, turns off the switch animation,
     * and finishes this screen.
     */
    public void backToMain(){
        Intent intent = new Intent();
        intent.putExtra("sttngs_back", true);
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void onBackPressed() {
        // If an interstitial is shown, leaving is put off until its close callback calls
        // backToMain; with no ad ready the screen is left at once.
        if (mFaceInterstitialAd != null && mFaceInterstitialAd.isAdLoaded()) {
            mFaceInterstitialAd.show();
        } else if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            backToMain();
        }
    }


    /**
     * Has no body, so any call does nothing.
     */
    public void onBillingError(int errorCode, Throwable error) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the player made by onCreate or the sound checkbox; it is null if sound was never
        // on.
        if (mediaPlayer != null) mediaPlayer.release();
    }

    /**
     * Creates a new Facebook interstitial each call and keeps it in mFaceInterstitialAd, which
     * onBackPressed and the home button check.
     */
    protected void loadFacebookInterstitial() {
        mFaceInterstitialAd = new InterstitialAd(this, getString(R.string.facebook_interstitial_ads_id));
        mFaceInterstitialAd.loadAd();
        mFaceInterstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Closing the ad finishes the exit that back or home began.
                backToMain();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // A Facebook failure is the only path that starts the AdMob interstitial request.
                loadAdmobInterstitial();
            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
    }

    /**
     * Replaces any earlier AdMob interstitial with a new instance, sets its unit id and listener,
     * and starts the load.
     */
    protected void loadAdmobInterstitial() {
        if (null != mInterstitialAd) {
            mInterstitialAd = null;
        }
        mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.admod_inter_id));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // As with the Facebook ad, closing the AdMob interstitial completes the return to
                // the main screen.
                backToMain();
            }

            @Override
            public void onAdFailedToLoad(int i) {

            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });
        // mInterstitialAd was just assigned above, so this check always passes and the request is
        // always sent.
        if (mInterstitialAd != null) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mInterstitialAd.loadAd(adRequest);
        }
    }

}
