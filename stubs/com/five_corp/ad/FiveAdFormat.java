// Stand-in for the Five ad SDK's ad formats (com.five_corp.ad.FiveAdFormat).
package com.five_corp.ad;

public enum FiveAdFormat { VIDEO_REWARD, W320_H180 }
