package com.zalsalin.dap;

import android.content.Context;
import android.util.Log;

/**
 * Facade over DsClientManager. Once released, mDS is null and every call except release throws
 * IllegalStateException.
 */
public class DolbyAudioProcessing {
	
	private static final String TAG = "DolbyAudioProcessing";
	/**
	 * Private, and own instance of DsClientManager
	 */
	private DsClientManager mDS = null;
	/**
	 * Lies outside the 0-based range that setProfile and getSelectedProfile use.
	 */
	public static final int DOLBY_PRIVATE_PROFILE=-1;
	
	private DolbyAudioProcessing(Context appContext, OnDolbyAudioProcessingEventListener eventListener) {
		DLog.d(TAG,"DolbyAudioProcessing()");
		//Create DS client manager
		mDS = new DsClientManager(appContext, eventListener);
	}
	
	/**
	 * Returns the application wide single instance DolbyAudioProcessing.
	 * DolbyAudioProcessing is a singleton. Each call to this method releases
	 * an existing instance, if any, and creates a new one.
	 * 
	 * @param   appContext Application Context used for creating the instance
	 * @param   eventListener Event listener to getting notified of any callbacks
	 *          from Dolby Audio Processing client 
	 * @return  Returns instance of DolbyAudioProcessing object, or null if
	 *          integrated Dolby Audio Processing is not available
	 * @see     #DolbyAudioProcessing(Context, OnDolbyAudioProcessingEventListener)
	 */
	public static DolbyAudioProcessing getDolbyAudioProcessing(
				Context appContext, OnDolbyAudioProcessingEventListener eventListener) {
		DLog.d(TAG,"getDolbyAudioProcessing()");
		// Takes the same class lock as releaseDolbyAudioProcessing, so replacing and clearing the
		// instance never interleave.
		synchronized (DolbyAudioProcessing.class) {
			// Prints "DolbyAudioProcessing v1.0.6": the version, a dot, then the build.
			Log.i(TAG,"DolbyAudioProcessing v"+DolbyAudioProcessingVersion.DAP_JAR_VERSION+"."+
					DolbyAudioProcessingVersion.DAP_JAR_VERSION_BUILD);
			
			// The old instance is released before the new one is built, so only one
			// DsClientManager is live here. The release call re-enters this monitor, which Java
			// allows, and already clears sInstance itself.
			if(null != DolbyAudioProcessingHolder.sInstance){
				Log.w(TAG,"getDolbyAudioProcessing() Already exists. Releasing instance.");
				DolbyAudioProcessingHolder.sInstance.releaseDolbyAudioProcessing();
				DolbyAudioProcessingHolder.sInstance=null;
			}
			DolbyAudioProcessingHolder.sInstance = new DolbyAudioProcessing(appContext, eventListener);
			// After new, only the availability check can fail. When it fails, no instance is kept
			// and the caller gets null.
			if(null==DolbyAudioProcessingHolder.sInstance || 
				!DolbyAudioProcessingHolder.sInstance.isAvailable()){
				Log.e(TAG,"getDolbyAudioProcessing() FAILED! Integrated Dolby Audio Processing Not Available");
				DolbyAudioProcessingHolder.sInstance = null;
				return null;
			}
		
			DLog.d(TAG,"/getDolbyAudioProcessing()");
		
			return DolbyAudioProcessingHolder.sInstance;	
		}
	}

	/**
	 * Checks availability of integrated Dolby Audio Processing.
	 * @return  Returns TRUE if available else FALSE
	 */
	private boolean isAvailable(){
		Log.d(TAG,"isAvailable()");
		// Reached only from the getter path, where mDS has just been set.
		return mDS.isDolbySurroundAvailable();
	}
	
	/**
	 * Enable or Disable Dolby audio processing
	 * @param	enable true to enable and false to disable
	 * @throws  IllegalStateException Internal state of DolbyAudioProcessing is invalid
	 */
	public void setAudioProcessingEnabled(boolean enable) {
		DLog.d(TAG,"setAudioProcessingEnabled("+enable+")");
		// mDS is null only after releaseDolbyAudioProcessing.
		if(null == mDS){
			throw new IllegalStateException("DolbyAudioProcessing.setAudioProcessingEnabled() Failed. Invalid internal state.");
		} else {
			mDS.setDolbySurroundEnabled(enable);
		}
	}
	
	/**
	 * Returns state of Dolby audio processing
	 * @return  Returns true if Dolby audio processing is enabled else false
	 * @throws  IllegalStateException Internal state of DolbyAudioProcessing is invalid
	 */
	public boolean isAudioProcessingEnabled() {
		DLog.d(TAG,"isAudioProcessingEnabled()");
		if(null == mDS){
			throw new IllegalStateException("DolbyAudioProcessing.isAudioProcessingEnabled() Failed. Invalid internal state.");
		} else {
			return mDS.isDolbySurroundEnabled();
		}
	}
	
	/**
	 * Returns the total number of Dolby Audio Processing audio profiles supported
	 * by the Dolby Audio Processing client.
	 * @return  Total number of profiles supported
	 * @throws  IllegalStateException Internal state of DolbyAudioProcessing is invalid
	 */
	public int getNumProfiles() {
		DLog.d(TAG,"getNumProfiles()");
		if(null == mDS){
			throw new IllegalStateException("DolbyAudioProcessing.getNumProfiles() Failed. Invalid internal state.");
		} else {
			return mDS.getNumberOfDolbySurroundProfile();
		}
	}
	
	/**
	 * Returns the name of the profile at the given index.
	 * @param   profileIndex 0 based Index of the profile 
	 * @return  Profile name of the profile at requested index
	 * @throws  IllegalStateException Internal state of DolbyAudioProcessing is invalid
	 */
	public String getProfileName(int profileIndex) {
		DLog.d(TAG,"getProfileName(" + profileIndex + ")");
		if(null == mDS){
			throw new IllegalStateException("DolbyAudioProcessing.getProfileName() Failed. Invalid internal state.");
		} else {
			// The index is not range-checked here. Valid values run from 0 to getNumProfiles() -
			// 1.
			return mDS.getCurrentIndexProfileName(profileIndex);
		}
	}
	
	/**
	 * Sets the profile specified on the Dolby Audio Processing client 
	 * @param 	profileIndex 0 based profile index to select 
	 * @throws 	IllegalStateException Internal state of DolbyAudioProcessing is invalid
	 * @see 	#getNumProfiles()
	 */
	public void setProfile(int profileIndex) {
		DLog.d(TAG,"setProfile(" + profileIndex + ")");
		if(null == mDS){
			throw new IllegalStateException("DolbyAudioProcessing.setProfile() Failed. Invalid internal state.");
		} else {
			mDS.setProfile(profileIndex);
		}
	}
	
	/**
	 * Gets the current profile set on the Dolby Audio Processing client 
	 * @return  0 based profile index of the profile selected
	 * @throws  IllegalStateException Internal state of DolbyAudioProcessing is invalid
	 */
	public int getSelectedProfile() {
		DLog.d(TAG,"getSelectedProfile()");
		if(null == mDS){
			throw new IllegalStateException("DolbyAudioProcessing.getSelectedProfile() Failed. Invalid internal state.");
		} else {
			return mDS.getProfile();
		}
	}
	
	/**
	 * Suspends the Dolby Audio Processing session by restoring the system
	 * configuration.
	 * 
	 * @param restoreConfig Passed on when restoring the system configuration
	 * @throws  IllegalStateException Internal state of DolbyAudioProcessing is invalid
	 * @see 	#isAudioProcessingEnabled()
	 * @see 	#restartSession(boolean)
	 * @see 	#releaseDolbyAudioProcessing()
	 */
	public void suspendSession(boolean restoreConfig) {
		DLog.d(TAG,"suspendSession(restoreSystemConfig = " + restoreConfig +")");
		if(null == mDS){
			throw new IllegalStateException("DolbyAudioProcessing.suspendSession() Failed. Invalid internal state.");
		} else {
			// Suspend maps to restoring the system configuration and restart to saving it. The
			// flag is passed through unchanged.
			mDS.restoreSystemConfiguration(restoreConfig);
		}
	}
	
	/**
	 * Restarts a suspended session of Dolby Audio Processing by saving the
	 * system configuration.
	 * 
	 * @param saveConfig Passed on when saving the system configuration
	 * @throws  IllegalStateException Internal state of DolbyAudioProcessing is invalid
	 */
	public void restartSession(boolean saveConfig) {
		DLog.d(TAG,"restartSession(restoreSystemConfig = " + saveConfig +")");
		if(null == mDS){
			throw new IllegalStateException("DolbyAudioProcessing.restartSession() Failed. Invalid internal state.");
		} else {
			mDS.saveSystemConfiguration(saveConfig);
		}
	}
	
	/**
	 * Release Dolby Audio Processing by releasing resources and clearing the
	 * single instance.
	 * 
	 * @see 	#getDolbyAudioProcessing(Context, OnDolbyAudioProcessingEventListener)
	 */
	public void releaseDolbyAudioProcessing(){
		DLog.d(TAG,"releaseDolbyAudioProcessing()");
		// Idempotent: a second call finds mDS null and does nothing.
		synchronized (DolbyAudioProcessing.class) {
			if(null != mDS){
				mDS.releaseDolbySurround();
				mDS=null;
				DolbyAudioProcessingHolder.sInstance = null;			
			}
		}
	}
	
	/**
	 * Class that holds an instance of DolbyAudioProcessing. An instance of
	 * this class just holds the single instance of DolbyAudioProcessing.
	 */
	private static class DolbyAudioProcessingHolder {
		/**
		 * Global share instance of DolbyAudioProcessing
		 */
		private static DolbyAudioProcessing sInstance = null;
	}
	
}
