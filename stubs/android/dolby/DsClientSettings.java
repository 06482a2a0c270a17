/*
 * Stand-in for the device's DS1.3 Dolby framework class android.dolby.DsClientSettings: a snapshot
 * of one profile's settings (IEQ preset, GEQ gains per preset, AP parameters). A new object holds
 * the profile defaults.
 */
package android.dolby;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DsClientSettings {
    int ieqPreset;
    final Map<Integer, float[]> geq = new HashMap<Integer, float[]>();
    final Map<String, Integer> apParams = new HashMap<String, Integer>();

    DsClientSettings copy() {
        DsClientSettings c = new DsClientSettings();
        c.ieqPreset = ieqPreset;
        c.geq.putAll(geq);
        c.apParams.putAll(apParams);
        return c;
    }

    boolean sameAs(DsClientSettings o) {
        if (ieqPreset != o.ieqPreset || !apParams.equals(o.apParams) || !geq.keySet().equals(o.geq.keySet())) {
            return false;
        }
        for (Map.Entry<Integer, float[]> e : geq.entrySet()) {
            if (!Arrays.equals(e.getValue(), o.geq.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
