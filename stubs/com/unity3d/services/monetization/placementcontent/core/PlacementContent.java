// Stand-in for Unity Ads' placement content (com.unity3d.services.monetization.placementcontent.core.PlacementContent).
package com.unity3d.services.monetization.placementcontent.core;

public class PlacementContent {
}
