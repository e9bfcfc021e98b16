// Stand-in for the Five ad SDK's ad states (com.five_corp.ad.FiveAdState).
package com.five_corp.ad;

public enum FiveAdState { NOT_LOADED, LOADED }
