// Stand-in for Unity Ads' mediation metadata (com.unity3d.ads.metadata.MediationMetaData): keeps the
// values set; commit has no server to send them to.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MediationMetaData {
    private final Map<String, Object> values = new HashMap<>();

    public MediationMetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public void commit() {
    }
}
