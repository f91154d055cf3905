/*
 * Base activity that gives subclasses Firebase event logging plus banner and interstitial ads,
 * with fallback from Facebook to AdMob. Banners start with loadFbBannerAdView(). A Facebook error
 * switches to loadGoogleAdView(), and either banner is added to bannerAdContainer only after it
 * loads. Interstitials start with initInterstitialAd(). A Facebook error loads an AdMob
 * interstitial instead, and showInterstitial() shows whichever one is ready. Each interstitial
 * reloads after it is dismissed, and onDestroy() releases the ad objects.
 */
package flashlight.led.flashlight.base;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.firebase.analytics.FirebaseAnalytics;

import flashlight.led.flashlight.R;

public abstract class BaseActivity extends AppCompatActivity {
    protected com.google.android.gms.ads.AdView adViewGoogleBanner;
    protected AdView adViewFacebookBanner;
    /**
     * Subclasses must assign this before any banner finishes loading, because both banner load
     * callbacks add their view to it.
     */
    protected RelativeLayout bannerAdContainer;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Facebook interstitial, tried first by showInterstitial(); it is reloaded after each
     * dismissal.
     */
    private InterstitialAd mFaceInterstitialAd;
    /**
     * AdMob interstitial, created only after the Facebook interstitial reports an error.
     */
    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;
    private static String TAG = BaseActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that anything running inside it, such as restored
        // fragments, already finds the analytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public FirebaseAnalytics getFirebaseAnalyticsInstance() {
        return mFirebaseAnalytics;
    }

    /**
     * Sends one SELECT_CONTENT event with the three values as item id, item name and content type;
     * it needs onCreate to have run first.
     */
    public void logEvent(String id, String name, String contentType){
        Bundle params = new Bundle();
        params.putString(
                FirebaseAnalytics.Param.ITEM_ID, id);
        params.putString(
                FirebaseAnalytics.Param.ITEM_NAME, name);
        params.putString(
                FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    @Override
    @CallSuper
    protected void onDestroy() {
        // The AdMob interstitial is only dereferenced; the Facebook interstitial and both banners
        // are destroyed.
        if (mInterstitialAd != null) {
            mInterstitialAd = null;
        }
        if (mFaceInterstitialAd != null) {
            mFaceInterstitialAd.destroy();
        }
        if (adViewGoogleBanner != null) {
            adViewGoogleBanner.destroy();
        }
        if (adViewFacebookBanner != null) {
            adViewFacebookBanner.destroy();
        }
        super.onDestroy();
    }

    /**
     * Synchronized because it can run from the Facebook banner's error callback as well as from
     * subclasses; an existing AdMob banner is detached and destroyed first, so only one is held at
     * a time.
     */
    protected synchronized void loadGoogleAdView() {
        // Đảm bảo adViewGoogleBanner được khởi tạo
        if (adViewGoogleBanner != null) {
            // Detached before destroy so the container does not keep a destroyed view.
            if (adViewGoogleBanner.getParent() != null) {
                ((ViewGroup) adViewGoogleBanner.getParent()).removeView(adViewGoogleBanner);
            }
            adViewGoogleBanner.destroy();
            adViewGoogleBanner = null;
        }

        adViewGoogleBanner = new com.google.android.gms.ads.AdView(this);
        adViewGoogleBanner.setAdUnitId(getString(R.string.admod_banner_id));
        // Banner unit id comes from resources and the size is fixed at FULL_BANNER.
        adViewGoogleBanner.setAdSize(AdSize.FULL_BANNER);
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        adViewGoogleBanner.loadAd(adRequest);
        adViewGoogleBanner.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                Log.d(TAG, "Error:" + errorCode);

            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                // addView throws IllegalStateException if the view already has a parent, so the
                // view is detached first; for example, a second onAdLoaded after a refresh would
                // otherwise crash.
                if (adViewGoogleBanner.getParent() != null) {
                    ((ViewGroup) adViewGoogleBanner.getParent()).removeView(adViewGoogleBanner);
                }
                bannerAdContainer.addView(adViewGoogleBanner);
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when when the user is about to return
                // to the app after tapping on an ad.
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }
        });
    }

    /**
     * Drops any previous Facebook banner and loads a new 50dp-high one; an error hands over to
     * AdMob.
     */
    protected void loadFbBannerAdView() {
        if (adViewFacebookBanner != null) {
            adViewFacebookBanner.destroy();
            adViewFacebookBanner = null;
        }
        adViewFacebookBanner = new AdView(this, getString(R.string.facebook_banner_ads_id), com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        adViewFacebookBanner.loadAd();
        adViewFacebookBanner.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Fallback: the Facebook banner failed, so an AdMob banner is built and loaded
                // instead.
                loadGoogleAdView();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                bannerAdContainer.addView(adViewFacebookBanner);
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
     * Loads a Facebook interstitial for a later showInterstitial() call.
     */
    protected void initInterstitialAd() {
        mFaceInterstitialAd = new InterstitialAd(this, getString(R.string.facebook_interstitial_ads_id));
        mFaceInterstitialAd.loadAd();
        mFaceInterstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Reloads right after dismissal so the next showInterstitial() call can find a
                // loaded ad.
                mFaceInterstitialAd.loadAd();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // On Facebook failure, an AdMob interstitial is loaded; it is shown only by a
                // later showInterstitial() call.
                showAdmobInterstitial();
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
     * Replaces any previous AdMob interstitial with a new one and starts loading it; nothing is
     * shown here.
     */
    protected void showAdmobInterstitial() {
        if (mInterstitialAd != null) {
            mInterstitialAd = null;
        }
        mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.admod_inter_id));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Requests a fresh ad once the current one is closed, ready for the next
                // showInterstitial().
                AdRequest adRequest1 = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest1);
            }
        });
        if (mInterstitialAd != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Shows the Facebook ad if it has loaded, otherwise the AdMob ad if it has loaded; if neither
     * is ready, nothing happens.
     */
    protected void showInterstitial() {
        if (mFaceInterstitialAd != null && mFaceInterstitialAd.isAdLoaded()) {
            mFaceInterstitialAd.show();
        } else if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }
}
