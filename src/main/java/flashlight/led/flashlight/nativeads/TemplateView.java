/*
 * Wraps an AdMob native ad in a UnifiedNativeAdView that shows only the ad's headline, replacing
 * any ad view shown before.
 */
package flashlight.led.flashlight.nativeads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

/**
 * Shows an AdMob native ad: its headline inside a UnifiedNativeAdView, which registers the ad.
 */
public class TemplateView extends FrameLayout {

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(UnifiedNativeAd nativeAd) {
        UnifiedNativeAdView adView = new UnifiedNativeAdView(getContext());
        TextView headline = new TextView(getContext());
        headline.setText(nativeAd.getHeadline());
        adView.addView(headline);
        // The headline is registered as an asset view before setNativeAd, the order the AdMob SDK
        // expects.
        adView.setHeadlineView(headline);
        adView.setNativeAd(nativeAd);
        // A second call replaces the earlier ad view rather than stacking a new one on top.
        removeAllViews();
        addView(adView);
    }
}
