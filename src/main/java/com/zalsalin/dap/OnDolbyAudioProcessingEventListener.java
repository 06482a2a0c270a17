package com.zalsalin.dap;

/**
 * An interface definition for a callback to be invoked when the Dolby audio processing has been enabled or disabled,
 * or when the effect engine has been connected or disconnected, or when a new profile has been selected.
 */
public interface OnDolbyAudioProcessingEventListener {

	/**
	 * This method is invoked when the initialisation of the Dolby audio processing is complete.
	 */
	public abstract void onClientConnected();


	/**
	 * This method is invoked on an unplanned disconnection instance of the Dolby audio processing.
	 */
	public abstract void onClientDisconnected();

	/**
	 * This method is invoked when the enabled state of Dolby audio processing has been changed.
	 * @param on The enabled state of Dolby audio processing has been changed to true (on) or false (off).
	 */
	public abstract void onEnabled(boolean on);

	/**
	 * This method is invoked when an observed profile has been selected; either ID of -1, which 
	 * corresponds to the private profile, or a non-private profile.
	 * @param idx the observed profile ID.
	 */
	public abstract void onProfileSelected(int idx);
}
