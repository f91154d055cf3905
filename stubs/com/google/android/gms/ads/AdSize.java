// Stand-in for Google Mobile Ads (not served here): banner sizes.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize FULL_BANNER = new AdSize();

    private AdSize() {
    }
}
