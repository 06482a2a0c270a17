package com.zalsalin.dap;

/**
 * DsClient event listener interface to pass DS changes over
 */
interface DsClientEventListener
{
    /**
     * Receives events forwarded by DsClient13Wrapper. EQ changes have no callback.
     */
    void onClientConnected();
    void onClientDisconnected();

    void onDolbySurroundOn(boolean dsOn);
    void onProfileNameChanged(int profile, String name);
    void onProfileSelected(int profile);
    void onProfileSettingsChanged(int profile);
}
