// A stand-in for the ad service's AdRequest: the ad service is not rebuilt here, so a request
// carries nothing and its test devices are only taken.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
