// Stand-in for Google Mobile Ads (not served here): a request that never fills.
package com.google.android.gms.ads;

public final class AdRequest {

    // The error code that every load of this stand-in reports
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
