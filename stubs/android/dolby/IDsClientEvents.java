/*
 * Stand-in for the device's DS1.3 Dolby framework interface android.dolby.IDsClientEvents: the
 * events that the Dolby service sends to a bound client. Only the events that the stand-in
 * service sends are declared.
 */
package android.dolby;

public interface IDsClientEvents {
    void onClientConnected();

    void onDsOn(boolean on);

    void onProfileSelected(int profile);

    void onProfileNameChanged(int profile, String name);

    void onProfileSettingsChanged(int profile);
}
