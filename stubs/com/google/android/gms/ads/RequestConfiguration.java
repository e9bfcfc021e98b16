// Stand-in for Google Mobile Ads' RequestConfiguration (com.google.android.gms.ads.RequestConfiguration):
// a plain value holding the maximum ad content rating.
package com.google.android.gms.ads;

/**
 * Holds only the content rating, while Google's RequestConfiguration also carries test device IDs
 * and child-directed tags.
 */
public class RequestConfiguration {
    private final String maxAdContentRating;

    private RequestConfiguration(String maxAdContentRating) {
        this.maxAdContentRating = maxAdContentRating;
    }

    public String getMaxAdContentRating() {
        return maxAdContentRating;
    }

    public Builder toBuilder() {
        return new Builder().setMaxAdContentRating(maxAdContentRating);
    }

    public static class Builder {
        private String maxAdContentRating;

        public Builder setMaxAdContentRating(String rating) {
            maxAdContentRating = rating;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(maxAdContentRating);
        }
    }
}
