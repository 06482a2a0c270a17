/*
 * Stand-in for the device's DS1.0 Dolby framework class android.media.dolby.DsClient: the DS0.7
 * client with getDsOn and setDsOn.
 */
package android.media.dolby;

public class DsClient extends DolbySurroundClient {
    public boolean getDsOn() {
        return getDolbySurroundOn();
    }

    public void setDsOn(boolean on) {
        setDolbySurroundOn(on);
    }
}
