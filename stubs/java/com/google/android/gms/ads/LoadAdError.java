// Stand-in for the Google Mobile Ads SDK (not served here): every load of this stand-in fails with it ("no fill").
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
