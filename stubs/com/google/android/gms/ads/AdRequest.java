// Stand-in for Google Mobile Ads (an ad service that can't be had here): only what the app calls.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
