// Stand-in for Unity Ads' services class (com.unity3d.services.UnityServices): its error type only.
package com.unity3d.services;

public class UnityServices {
    public enum UnityServicesError { INIT_SANITY_CHECK_FAIL, INVALID_ARGUMENT }
}
