// Stand-in for AppLovin's ad object (com.applovin.sdk.AppLovinAd). The stand-in SDK never makes one;
// a test that drives a load listener may pass its own.
package com.applovin.sdk;

public interface AppLovinAd {
}
