/*
 * Stand-in for the device's DS0.7/DS1.0 Dolby framework class android.media.dolby.DsClientSettings:
 * a snapshot of one profile's settings. A new object holds the profile defaults.
 */
package android.media.dolby;

public class DsClientSettings {
    int ieqPreset;

    DsClientSettings copy() {
        DsClientSettings c = new DsClientSettings();
        c.ieqPreset = ieqPreset;
        return c;
    }
}
