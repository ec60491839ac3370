// Stand-in for AdMob's AdRequest (com.google.android.gms:play-services-ads), which is not served
// here: a request for an ad, with no targeting.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
