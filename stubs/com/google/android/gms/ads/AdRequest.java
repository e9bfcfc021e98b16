// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads.AdRequest): a plain value
// holding the test devices it was built with. Nothing is ever requested with it.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdRequest {
    public final List<String> testDevices;

    private AdRequest(List<String> testDevices) {
        this.testDevices = Collections.unmodifiableList(new ArrayList<String>(testDevices));
    }

    public static class Builder {
        private final List<String> testDevices = new ArrayList<String>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(testDevices);
        }
    }
}
