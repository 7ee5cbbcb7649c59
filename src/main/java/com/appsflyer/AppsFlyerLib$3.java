/*
 * Callback holding a map and a weakly held Context. On success it copies each received entry into
 * the held map, so received keys overwrite existing ones. It then passes the map as JSON text
 * under "deeplinkAttribution" to AppsFlyerLib.access$1600 if the Context is still reachable, and
 * finally passes it to AppsFlyerLib.access$1700. On failure it does the same JSON step and calls
 * onAttributionFailure, but only when AppsFlyerLib.ˏॱ is non-null.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$3 implements q.e_2 {
    private AppsFlyerLib ˋ;
    private Map ॱ;
    private WeakReference ˊ;

    AppsFlyerLib$3(AppsFlyerLib appsFlyerLib, final Map map, final WeakReference weakReference) {
        this.ˋ = appsFlyerLib;
        this.ॱ = map;
        this.ˊ = weakReference;
    }

    private void ˎ(Map<String, String> map) {
        if (this.ˊ.get() != null) {
            AppsFlyerLib.access$1600((Context) this.ˊ.get(), "deeplinkAttribution", new JSONObject(map).toString());
        }
    }

    @Override
    public final void ˋ(String str) {
        if (AppsFlyerLib.ˏॱ != null) {
            ˎ(this.ॱ);
            AppsFlyerLib.ˏॱ.onAttributionFailure(str);
        }
    }

    @Override
    public final void ॱ(Map<String, String> map) {
        for (String str : map.keySet()) {
            this.ॱ.put(str, map.get(str));
        }
        ˎ(this.ॱ);
        AppsFlyerLib.access$1700(this.ॱ);
    }
}
