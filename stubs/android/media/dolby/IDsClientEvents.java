/*
 * Stand-in for the device's DS0.7/DS1.0 Dolby framework interface
 * android.media.dolby.IDsClientEvents: the events that the Dolby service sends to a bound client.
 * Only the events that the stand-in service sends are declared.
 */
package android.media.dolby;

public interface IDsClientEvents {
    void onClientConnected();

    void onDolbySurroundOn(boolean on);

    void onProfileSelected(int profile);

    void onProfileNameChanged(int profile, String name);

    void onProfileSettingsChanged(int profile);
}
