// Stand-in for Facebook Audience Network's ad interface (com.facebook.ads.Ad).
package com.facebook.ads;

public interface Ad {
    String getPlacementId();
}
