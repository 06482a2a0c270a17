package com.zalsalin.dap;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * This class exposes the public APIs for Dolby Surround audio processing.
 * A new DsClientManager object must be created before Dolby Surround processing can be enabled / used.
 * User must call releaseDolbySurround() method When he/she is done with using Dolby Surround APIs.
 */
class DsClientManager implements DsClientEventListener {

    /** Error code */
	public static final int DSERR = -1;

    /** Success code */
	public static final int DSOK = 0;

	/* set default first profile as Dolby Surround profile used after connecting */
    private static final int DEFAULT_PROFILE_INDEX = 0;

    private static final boolean DEFAULT_DS_ENABLE_STATE = true;

    /**
     * Upper bound on the number of profile names cached and exposed to the application.
     */
    private static final int MAX_AVAILABLE_PROFILES = 4;

    /**
     * Reported for any selected profile index beyond the cached profile names.
     */
    public static final int DS_PRIVATE_PROFILE = -1;

    private static final int SYSTEM_DS_CONFIG = 0;
    private static final int APP_DS_CONFIG = 1;

    private static final String TAG = "DolbyClientManager";

    /* Handler thread messages. */
    public static final int MSG_CREATE_DS_CLIENT = 0;
    /**
     * Carries a Boolean in obj with the on/off state to reapply.
     */
    public static final int MSG_ON_ENABLED = 1;

	private IDsClient mDolbyClient = null;
	private OnDolbyAudioProcessingEventListener mApplicationCallback = null;

	private boolean mDsIntegrationAvailable = false;
	private boolean mDsInitialised = false;



    /* Applicaton Specific member */
	ArrayList<String> mDsProfileNames = null;

	private Object mApplicationDsSettings = null;
    private int mApplicationDsProfileIndex = DEFAULT_PROFILE_INDEX;
    private boolean mApplicationDsEnabled = DEFAULT_DS_ENABLE_STATE;


    /* System specific caches */
	private boolean mSystemDsEnabled;
	private int mSystemDsProfileIndex;
	private Object mSystemDsSettings = null;

	/**
	 * True while the system config is held in the mSystem* fields and the application config is in
	 * effect.
	 */
	private boolean mCachedSettingsSystem = false;
	/**
	 * True after restoreSystemConfiguration(); while set, onDolbySurroundOn() does not override
	 * external changes.
	 */
	private boolean mAppSessionPaused = false;


	/* Handler thread */
	DsClientHandlerThread mHdlThread = null;
	Handler mHandler = null;

	/**
	 * Call-back after connecting to Dolby effect bundle.
	 * This function is called when a connection is established.
	 */
	@Override
	public void onClientConnected() {

		DLog.d(TAG, "onClientConnected()");

		try
		{
            // Any of these throws lands in the catch below, which releases everything.
            if (mDsProfileNames == null) {
                DLog.d(TAG, "onClientConnected() FAILED : mDsProfileNames == null");
                throw new RuntimeException();
            }
            if (mDolbyClient == null) {
                DLog.d(TAG, "onClientConnected() FAILED : mDolbyClient == null");
                throw new RuntimeException();
            }
            if (mHdlThread == null) {
                DLog.d(TAG, "onClientConnected() FAILED : mHdlThread == null");
                throw new RuntimeException();
            }
            if (mHdlThread != null && !mHdlThread.isAlive()) {
                DLog.d(TAG, "onClientConnected() FAILED : mHdlThread.isAlive() == false");
                throw new RuntimeException();
            }

            final String dsVersion = mDolbyClient.getDsVersion();
            final String dsApVersion = mDolbyClient.getDsApVersion();
            Log.i(TAG, "v" + dsVersion + "." + dsApVersion);

            // get the list of profiles
			mDsProfileNames.clear();
			final String [] profileNames = mDolbyClient.getProfileNames();
			// At most MAX_AVAILABLE_PROFILES names are kept: with 6 names reported, only indices 0
			// to 3 are exposed, and a selected index of 4 or 5 is later reported as
			// DS_PRIVATE_PROFILE.
			final int profileCount = (profileNames.length > MAX_AVAILABLE_PROFILES ? MAX_AVAILABLE_PROFILES : profileNames.length);
			for (int i = 0; i < profileCount; i++) {
				mDsProfileNames.add(profileNames[i]);
			}
			DLog.d(TAG, " : mDsProfileNames : " + mDsProfileNames);

			// save the system level settings
			mSystemDsEnabled = mDolbyClient.getDsOn();
			mSystemDsProfileIndex = mDolbyClient.getSelectedProfile();
			mSystemDsSettings = mDolbyClient.getProfileSettings(mSystemDsProfileIndex);

			// by default set the mApplicationDsEnabled to true:
			if (!mSystemDsEnabled) {
                mApplicationDsEnabled = DEFAULT_DS_ENABLE_STATE;
                DLog.d(TAG, "onClientConnected() : mApplicationDsEnabled = DEFAULT_DS_ENABLE_STATE = " + mApplicationDsEnabled);
                mDolbyClient.setDsOn(mApplicationDsEnabled);
            }

			// by default set mApplicationDsProfileIndex to profile 0
            mApplicationDsProfileIndex = DEFAULT_PROFILE_INDEX;
            // The profile is reset to its defaults before being selected, so any earlier changes
            // to profile 0 are discarded.
            mDolbyClient.resetProfile(mApplicationDsProfileIndex);
            mDolbyClient.setSelectedDolbyProfile(mApplicationDsProfileIndex);
            // The system config now counts as saved, so the next saveSystemConfiguration() is a
            // no-op until restoreSystemConfiguration() runs.
            mCachedSettingsSystem = true;

            // Set state as initialised. Ready to use:
            mDsInitialised = true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "onClientConnected() Exception on Initialisation: " + e.getMessage());
			e.printStackTrace();

			// failed to initialise Dolby Surround. Release resources now:
	        releaseDolbySurround();
			return;
		}

		// ready to use DS
		// notify application callback if it exists
		if (mApplicationCallback != null) {
			mApplicationCallback.onClientConnected();
		}
		DLog.d(TAG, "/onClientConnected()");
	}


	/**
	 * Call-back after disconnecting to Dolby effect bundle.
	 * This function is called when a connection is terminated.
	 */
	@Override
	public void onClientDisconnected() {
		Log.w(TAG, "onClientDisconnected()");

		// indicate the application Dolby engine is released now
		if (mApplicationCallback != null) {
			// State is left unchanged here, so calls guarded by validateInitialised() still pass
			// after a disconnect.
			mApplicationCallback.onClientDisconnected();
		}

		DLog.d(TAG, "/onClientDisconnected()");
	}

	/*
	 * Resets the manager state to its defaults.
	 */
    private void resetState() {

        // Dolby Surround settings
        mDsIntegrationAvailable = false;
        mDsInitialised = false;
        // The same list instance is kept and only emptied. The null check covers the constructor,
        // which calls this before the list exists.
        if (mDsProfileNames != null) mDsProfileNames.clear();

        // Dolby Client settings
        mDolbyClient = null;
        mApplicationDsSettings = null;
        mApplicationDsProfileIndex = DEFAULT_PROFILE_INDEX;
        mApplicationDsEnabled = DEFAULT_DS_ENABLE_STATE;

        // System specific caches
        mCachedSettingsSystem = false;
        mAppSessionPaused = false;
    }


	/**
	 * Create a new instance of DsClientManager.
	 * If Dolby Surround is available, the Dolby client is created asynchronously on a
	 * dedicated handler thread.
	 * User must call releaseDolbySurround() method when he/she is done with using the Dolby Surround APIs.
	 * @param context Context used to create the Dolby client
	 * @param callback The caller needs to implement its own callback functions, which derive from the 
	 * 			 class OnDolbyAudioProcessingEventListener.
	 * @throws IllegalArgumentException Context argument is null.
	 * @throws IllegalArgumentException OnDolbyAudioProcessingEventListener argument is null.
	 * @see OnDolbyAudioProcessingEventListener
	 */
	public DsClientManager(Context context, OnDolbyAudioProcessingEventListener callback) {

		DLog.d(TAG, "DsClientManager()");

		if (context == null) {
			throw new IllegalArgumentException("Context argument is null");
		}

        if (callback == null) {
			throw new IllegalArgumentException("OnDolbyAudioProcessingEventListener argument is null");
		}

        // reset state
        resetState();

        // create list of profile names
        mDsProfileNames = new ArrayList<String>();


        // When unavailable, no thread is started and the callback is not stored. mDsInitialised
        // stays false, so every guarded API throws IllegalStateException and the profile count is
        // 0.
        if (checkDolbySurroundIntegrationAvailable()) {
            mDsIntegrationAvailable = true;

            // save the callback handler
            mApplicationCallback = callback;

            // create a Dolby Client in a dedicated handler thread
            mHdlThread = new DsClientHandlerThread("DsClientHandlerThread", context);
            mHdlThread.start();

            // getLooper() waits until the thread's looper is ready. The thread itself is the
            // Handler callback, so messages run handleMessage on that thread.
            mHandler = new Handler(mHdlThread.getLooper(), mHdlThread);

            if ((mHdlThread == null || !mHdlThread.isAlive())) {
                throw new RuntimeException("DsClientHandlerThread thread creation failed");
            }
            // Creation is asynchronous: the constructor returns before the client connects, and
            // isDolbySurroundInitialised() stays false until onClientConnected() succeeds.
            mHandler.sendEmptyMessage(MSG_CREATE_DS_CLIENT);
        }

		DLog.d(TAG, "/DsClientManager()");
	}

	/**
	 * some devices may not include the system resources and components required for Dolby Surround
	 * Audio Processing.  This method detects which devices are capable.
	 * @see #isDolbySurroundAvailable
	 * @return Returns a boolean, set to true if Dolby Surround Audio Processing is available
	 * on this Android device.  Otherwise it is set to false.
	 */
	private static boolean checkDolbySurroundIntegrationAvailable() {

		DLog.d(TAG, "checkDolbySurroundIntegrationAvailable()");
		boolean integrationAvailable = false;

		String dapState = null;
        try {
        	// SystemProperties is reached by reflection; its static get(String) returns an empty
        	// string when the property is unset.
        	Class<?> c = Class.forName("android.os.SystemProperties");
        	Method get = c.getMethod("get", String.class);
        	dapState = (String) get.invoke(c, "dolby.ds.state");
        } catch (ClassNotFoundException cnfe) {
        	Log.e(TAG, "android.os.SystemProperties Class Not Found");
        } catch (NoSuchMethodException nsme) {
        	Log.e(TAG, "android.os.SystemProperties 'get' Method Not Found");
        } catch (Exception e) {
        	Log.e(TAG, "android.os.SystemProperties Check Failed");
            e.printStackTrace();
        }

        // Any non-empty value counts as available, regardless of its content.
        if (dapState != null && !dapState.isEmpty()) {
        	Log.i(TAG, "SystemProperties.get('dolby.ds.state') is: " + dapState);
        	integrationAvailable = true;
        }

		if (!integrationAvailable) {
			// fall back to asking the client factory
			integrationAvailable = DsClientFactory.isDsClientAvailable();
		}

		if (!integrationAvailable)
        {
            Log.w(TAG, "Dolby Surround Audio Processing Not Available on this Android device");
        }

		DLog.d(TAG, "checkDolbySurroundIntegrationAvailable() = " + integrationAvailable);
		return integrationAvailable;
	}

	/**
	 * some devices may not include the system resources and components required for Dolby Surround
	 * Audio Processing.  This API indicates on which devices and applications it is available.
	 * @return A boolean, set to true if Dolby Surround Audio Processing is available on this setup including Android device and application.
	 * Otherwise it is set to false.
	 */
	public boolean isDolbySurroundAvailable() {
		return mDsIntegrationAvailable;
	}

	/**
	 * Indicates weather or not the initialisation process is complete.
	 * @return A boolean, set to true if initialisation completed successfully.
	 * Otherwise it is set to false.
	 */
	public boolean isDolbySurroundInitialised() {
	    DLog.d(TAG, "isDolbySurroundInitialised() = " + mDsInitialised);
		return mDsInitialised;
	}

	/**
	 * Get the number of Dolby Surround profiles.
	 * Note that this is <strong>not</strong> the channel count, rather the number of profiles
	 * available to this application.
	 * @return Number of profiles available.
	 */
    public int getNumberOfDolbySurroundProfile() {

    	// This is 0 before the client connects and again after release.
    	return mDsProfileNames.size();
    }

    private void validateInitialised() {
        DLog.d(TAG, "validateInitialised()");
        if (!isDolbySurroundInitialised()) {
			Log.e(TAG, "onClientConnected not yet received. Throwing IllegalStateException");
        	throw new IllegalStateException("onClientConnected not yet received");
        }
        DLog.d(TAG, "/validateInitialised()");
    }

    private void validateProfileIndex(int profile) {
        DLog.d(TAG, "validateProfileIndex(" + profile + ")");
        // With 4 profiles, valid indices are 0 to 3. With none, the maximum is -1, so every index
        // is rejected.
        final int maxProfileIdx = getNumberOfDolbySurroundProfile()-1;
        if (profile < 0 || profile > maxProfileIdx) {
        	final String errString = "Invalid profile index (" + profile + ")";
			Log.e(TAG, errString + ". Throwing IllegalArgumentException");
    		throw new IllegalArgumentException(errString);
        }
        DLog.d(TAG, "/validateProfileIndex()");
    }


    /**
     * This method switches on/off the Dolby Surround audio processing on the Android device.
     * Call this API with <strong>true</strong> to enable or <strong>false</strong> to 
     * disable Dolby Surround audio processing.
     * @see #saveSystemConfiguration
     * @see #restoreSystemConfiguration
	 * @param enabled The indication to enable or disable Dolby Surround audio processing
     * @throws IllegalStateException            Thrown when API is invoked before initialisation is complete.
 	 */
	public void setDolbySurroundEnabled(boolean enabled) {
        DLog.d(TAG, "setDolbySurroundEnabled(" + enabled + ")");

        validateInitialised();

        try {
	        mDolbyClient.setDsOn(enabled);
        	// Updated only after setDsOn succeeds. This value is what onDolbySurroundOn() restores
        	// when it overrides external changes.
        	mApplicationDsEnabled = enabled;
        } catch (Exception e) {
            Log.e(TAG, "Internal Exception. DSClient.setDsOn(" + enabled + ") Failed : " + e.getMessage());
            throw new RuntimeException(e);
        }

        DLog.d(TAG, "/setDolbySurroundEnabled()");
	}

	/**
     * This method returns the state of Dolby Surround audio processing on the Android device.
	 * @return A boolean, set to true if Dolby Surround Audio Processing is enabled, 
     * otherwise it is set to false.
     * @throws IllegalStateException            Thrown when API is invoked before initialisation is complete.
	 */
	public boolean isDolbySurroundEnabled() {
	    DLog.d(TAG, "isDolbySurroundEnabled()");

	    validateInitialised();

        try {
            // The cache is refreshed from the client. An external change read here becomes the
            // state that onDolbySurroundOn() later enforces.
            mApplicationDsEnabled = mDolbyClient.getDsOn();
        } catch (Exception e) {
            Log.e(TAG, "Internal Exception. DSClient.getDsOn() Failed : " + e.getMessage());
            throw new RuntimeException(e);
        }

        DLog.d(TAG, "/isDolbySurroundEnabled()");
        return mApplicationDsEnabled;
	}

    /**
     * This method returns the name of the Dolby Surround profile corresponding to the input
     * index profile ID.
	 * @param index The ID for the profile.
	 * @return The string name of the profile corresponding to input index profile id.
	 * @see #getNumberOfDolbySurroundProfile
     * @throws IllegalStateException        Thrown when API is invoked before initialisation is complete.
     * @throws IllegalArgumentException     Thrown when the index is out of range.
 	 */
	public String getCurrentIndexProfileName(int index) {

		DLog.d(TAG, "getCurrentIndexProfileName(" + index + ")");

		validateInitialised();

        validateProfileIndex(index);

	    DLog.d(TAG, "/getCurrentIndexProfileName()");
		return mDsProfileNames.get(index);
	}

    /**
     * This method sets the profile used for the audio processing. The index parameter corresponds to one of the IDs of profiles
     * present in the Dolby audio processing.
     * <p><strong>Note</strong> Cannot set profile index to DS_PRIVATE_PROFILE.</p>
     * @param profileIndex The ID of the profile to be used.
     * @throws IllegalArgumentException         Thrown when the index is out of range.
     * @throws IllegalStateException            Thrown when API is invoked before initialisation is complete.
	 * @see #getNumberOfDolbySurroundProfile
	 */
	public void setProfile(int profileIndex) {
		DLog.d(TAG, "setProfile(" + profileIndex + ")");

		validateInitialised();

        validateProfileIndex(profileIndex);

        try {
            // Resetting first means the selected profile always starts from its default settings.
            mDolbyClient.resetProfile(profileIndex);
            mDolbyClient.setSelectedDolbyProfile(profileIndex);
        } catch (Exception e) {
            Log.e(TAG, "Internal Exception. DsClient call failed: " + e.getMessage());
            throw new RuntimeException(e);
        }

        // Cached only after both client calls succeed.
        mApplicationDsProfileIndex = profileIndex;

        DLog.d(TAG, "/setProfile(" + profileIndex + ")");
	}

    /**
     * This method returns the profile used by the Dolby Surround audio processing on the Android device.
     * The returned index corresponds to one of the available profiles, or -1, which
     * corresponds to the private profile.
     * @return The ID of the profile currently used.
     * @throws IllegalStateException            Thrown when API is invoked before initialisation is complete.
	 * @see #setProfile
	 */
	public int getProfile() {
	    DLog.d(TAG, "getProfile()");

	    validateInitialised();

            // get the current profile from dsClient:
            try {
                final int maxProfileIdx = getNumberOfDolbySurroundProfile()-1;
                int selectedProfileIndex = mDolbyClient.getSelectedProfile();

                // Indices beyond the available profiles are reported as the private profile
                mApplicationDsProfileIndex = (selectedProfileIndex > maxProfileIdx) ? DS_PRIVATE_PROFILE : selectedProfileIndex;
            } catch (Exception e) {
                Log.e(TAG, "Internal Exception. DSClient.getSelectedProfile() Failed : " + e.getMessage());
                throw new RuntimeException(e);
            }

        DLog.d(TAG, "/getProfile() = " + mApplicationDsProfileIndex);
		return mApplicationDsProfileIndex;
	}

    /**
     * This method caches the current DS configuration, either as the system or the application
     * configuration.
     * @param configType SYSTEM_DS_CONFIG or APP_DS_CONFIG
     * @return DSOK on success, DSERR for an unknown configuration type
     * @see #setDolbySurroundConfig
     */
    private int getDolbySurroundConfig(int configType) {
        int retError = DSOK;

        DLog.d(TAG, "getDolbySurroundConfig(" + configType + ")");

        // Any type other than SYSTEM_DS_CONFIG or APP_DS_CONFIG returns DSERR without touching the
        // client.
        if (configType != SYSTEM_DS_CONFIG) {
            if (configType == APP_DS_CONFIG) {
                try {
                    mApplicationDsEnabled = mDolbyClient.getDsOn();
                    mApplicationDsProfileIndex = mDolbyClient.getSelectedProfile();
                    // Settings are read for whatever profile the client has selected, which may
                    // lie outside the cached profile range.
                    mApplicationDsSettings = mDolbyClient.getProfileSettings(mApplicationDsProfileIndex);
                    DLog.d(TAG, "Caching App config, DS is: " + mApplicationDsEnabled + " PROFILE is:" + mApplicationDsProfileIndex);
                } catch (Exception e) {
                    Log.e(TAG, "Internal Exception. DSClient App settings caching Failed : " + e.getMessage());
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }    
            }else{
                // unknown configType input parameter    
                DLog.d(TAG, "/getDolbySurroundConfig() : DSERR");
                retError = DSERR;
            }   
        }else{
            try {
                mSystemDsEnabled = mDolbyClient.getDsOn();
                mSystemDsProfileIndex = mDolbyClient.getSelectedProfile();
                mSystemDsSettings = mDolbyClient.getProfileSettings(mSystemDsProfileIndex);
                DLog.d(TAG, "Caching System config, DS is: " + mSystemDsEnabled + " PROFILE is:" + mSystemDsProfileIndex);
            } catch (Exception e) {
                Log.e(TAG, "Internal Exception. DSClient System settings caching Failed : " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        DLog.d(TAG, "/getDolbySurroundConfig()");
        return retError;
    }

    /**
     * This method restores cached DS configuration operational state.
     * @param configType SYSTEM_DS_CONFIG or APP_DS_CONFIG
     * @return DSOK on success, DSERR for an unknown configuration type
     * @see #getDolbySurroundConfig
     */
    private int setDolbySurroundConfig(int configType) {
        int retError = DSOK;

        DLog.d(TAG, "setDolbySurroundConfig(" + configType + ")");

        if (configType != SYSTEM_DS_CONFIG) {
            if (configType == APP_DS_CONFIG) {
                try {
                    DLog.d(TAG, "Restoring App config, DS is: " + mApplicationDsEnabled + " PROFILE is:" + mApplicationDsProfileIndex);
                    // Order: on/off state, then the stored settings for the profile, then the
                    // selection.
                    mDolbyClient.setDsOn(mApplicationDsEnabled);
                    mDolbyClient.setProfileSettings(mApplicationDsProfileIndex, mApplicationDsSettings);
                    mDolbyClient.setSelectedDolbyProfile(mApplicationDsProfileIndex);
                } catch (Exception e) {
                    Log.e(TAG, "Internal Exception. DSClient App settings restore Failed : " + e.getMessage());
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }    
            }else{
                // unknown configType input parameter 
                DLog.d(TAG, "/setDolbySurroundConfig() : DSERR");
                retError = DSERR;                
            }   
        }else{
            try {
                DLog.d(TAG, "Restoring System config, DS is: " + mSystemDsEnabled+ " PROFILE is:" + mSystemDsProfileIndex);
                mDolbyClient.setDsOn(mSystemDsEnabled);
                mDolbyClient.setProfileSettings(mSystemDsProfileIndex, mSystemDsSettings);
                mDolbyClient.setSelectedProfile(mSystemDsProfileIndex);
            } catch (Exception e) {
                Log.e(TAG, "Internal Exception. DSClient system settings restore Failed : " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        DLog.d(TAG, "/setDolbySurrondConfig(" + configType + ")");
        return retError;
    }

	/**
     * This method caches the current system DS configuration. The system settings will be 
     * restored by the subsequent call to restoreSystemConfiguration().
     * @param restartDolbySurroundEnabled when true, the system configuration is cached and the
     * application configuration is applied
     * @see #setDolbySurroundConfig
     */
	public void saveSystemConfiguration(boolean restartDolbySurroundEnabled) {

        DLog.d(TAG, "saveSystemConfiguration");

        // This flag alternates between save and restore. A second save without a restore in
        // between does nothing.
        if (mCachedSettingsSystem) {
            DLog.d(TAG, "saveSystemConfiguration(). Already saved.");
        }else{

            // When false, only the flags change: no client call is made and no initialisation
            // check is done.
            if (restartDolbySurroundEnabled) {
                validateInitialised();

                int curDolbySurroundOnState = getDolbySurroundConfig(SYSTEM_DS_CONFIG);
                if (curDolbySurroundOnState == DSOK) {
                    setDolbySurroundConfig(APP_DS_CONFIG); //restoring saved application config
                }
            }

            mCachedSettingsSystem = true;
            // Clearing the pause makes onDolbySurroundOn() resume overriding external on/off
            // changes.
            mAppSessionPaused = false;     
            DLog.d(TAG, "/saveSystemConfiguration : SAVED!");
        }	
	}

    /**
     * This method restores the system DS configuration that was cached at an earlier point by the 
     * call to saveSystemConfiguration().
     * @param restartDolbySurroundEnabled when true, the application configuration is cached and the
     * system configuration is applied
     * @see #setDolbySurroundConfig
     */
	public void restoreSystemConfiguration(boolean restartDolbySurroundEnabled) {

        DLog.d(TAG, "restoreSystemConfiguration");
        if (!mCachedSettingsSystem) {
            DLog.d(TAG, "/restoreSystemConfiguration. Already restored.");
        }else{

            if(restartDolbySurroundEnabled){
                validateInitialised();

                // The application config is captured first so a later
                // saveSystemConfiguration(true) can reapply it.
                int curDolbySurroundOnState = getDolbySurroundConfig(APP_DS_CONFIG);
                if (curDolbySurroundOnState == DSOK) {
                    setDolbySurroundConfig(SYSTEM_DS_CONFIG); //set up system config
                }
            }

            mCachedSettingsSystem = false;
            // While paused, external on/off changes are reported to the application instead of
            // being overridden.
            mAppSessionPaused = true;        
            DLog.d(TAG, "/restoreSystemConfiguration : RESTORED!");
        }                
	}
	
	/**
	 * Restore the system configuration and release the Dolby client and handler thread.
	 * @see #DsClientManager
	 */
	public void releaseDolbySurround() {

        DLog.d(TAG, "releaseDolbySurround()");

        // Do not notify this callback with release status
        mApplicationCallback = null;

        try {
            // Once initialised, the system config is restored whether or not it is marked as
            // saved. A client that exists is released even before it connects. Failures are only
            // logged, so the thread quit and state reset below still happen.
            if (isDolbySurroundInitialised()) {
                setDolbySurroundConfig(SYSTEM_DS_CONFIG); //restore config before release
            }
            if (mDolbyClient != null) {
                mDolbyClient.release();
            }
        } catch (Exception e) {
            Log.e(TAG, "Internal Exception. DSClient.release() Failed : " + e.getMessage());
        }

        if (mHdlThread != null && mHdlThread.isAlive()) {
            DLog.d(TAG, "releaseDolbySurround() : quitting handler thread");
            // Quitting the looper drops any messages still queued, such as a pending
            // MSG_ON_ENABLED.
            mHdlThread.quit();
        }

        resetState();
        DLog.d(TAG, "/releaseDolbySurround()");

	}

	@Override
	public void onDolbySurroundOn(boolean on) {

		// The client's on/off state is forced back to the application's choice only when
		// initialised, not paused, and the reported state differs from mApplicationDsEnabled. In
		// that case the application is not told; otherwise the event is passed through.
		if (isDolbySurroundAvailable() && isDolbySurroundInitialised() &&
		    (mApplicationDsEnabled != on) && !mAppSessionPaused)
        {		
            DLog.d(TAG, " ** ** ** ** ** *** ** ** ** **  ** ** ** ** ** ** *** ** ** ");
            Log.w(TAG, " ** Overriding onDolbySurroundOn(" + on + ") with '" + mApplicationDsEnabled + "' ** ");
            DLog.d(TAG, " ** ** ** ** ** *** ** ** ** **  ** ** ** ** ** ** *** ** ** ");

             // reset this back to the state set by the application:
            if (mHdlThread != null && mHdlThread.isAlive()) {
                // Posted to the handler thread rather than calling setDsOn here, so the client is
                // not called back from inside its own listener callback.
                Message m = mHandler.obtainMessage(MSG_ON_ENABLED);
                m.obj = mApplicationDsEnabled;
                mHandler.sendMessage(m);
            }
            else {
                Log.e(TAG, "DsClientHandlerThread is not alive.");
            }

           // do not report this method outside this class if we are overriding it.            
        }else {
            if (mApplicationCallback != null) {
    		    mApplicationCallback.onEnabled(on);
    	   }	
        }
	
		DLog.d(TAG, "/onDolbySurroundOn()");
	}

	@Override
	public void onProfileNameChanged(int profile, String name) {
		DLog.d(TAG, "onProfileNameChanged( profile = " + profile + ", name = " + name + ")");
	}
	
	@Override
	public void onProfileSelected(int profile) {
    	// Same mapping as getProfile(). Before connection the list is empty, so every non-negative
    	// index is reported as DS_PRIVATE_PROFILE.
    	final int maxProfileIdx = getNumberOfDolbySurroundProfile()-1;
    	// Indices beyond the available profiles are reported as the private profile
    	profile = (profile > maxProfileIdx) ? DS_PRIVATE_PROFILE : profile;

		DLog.d(TAG, "onProfileSelected( profile = " + profile + ")");
		if (mApplicationCallback != null) {
			mApplicationCallback.onProfileSelected(profile);	
		}		

		DLog.d(TAG, "/onProfileSelected()");
	}

	@Override
	public void onProfileSettingsChanged(int profile) {
		DLog.d(TAG, "onProfileSettingsChanged( profile = " + profile + ")");
	}

    /*
     * Handle the Dolby Client Creation asynchronously in a separate thread.
     */
    private class DsClientHandlerThread extends HandlerThread implements Handler.Callback {
        /**
         * Held weakly so the thread does not keep the Context alive. If it has been collected
         * before the message runs, no client is created and initialisation never completes.
         */
        private WeakReference<Context> mContext = null;

        public DsClientHandlerThread(String name, Context context) {
            super(name);
            mContext = new WeakReference<Context>(context);
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what)
            {
                case MSG_CREATE_DS_CLIENT:
                    DLog.d(TAG, "handleMessage CurrentThread = " + Thread.currentThread().getName() 
                      + " id:" + Thread.currentThread().getId());
                    Context context = mContext.get();
                    if (context != null) {
                        // This manager is passed as the client's event listener.
                        mDolbyClient = DsClientFactory.createDsClient(context, DsClientManager.this);
                        mDolbyClient.init();
                    }
                    break;

                case MSG_ON_ENABLED:
                    // Checked again because a release may have happened between posting and
                    // handling.
                    if (isDolbySurroundAvailable() && isDolbySurroundInitialised()) {
                        // Unboxes the Boolean stored in m.obj by onDolbySurroundOn().
                        final boolean on = (Boolean) msg.obj;
                        DLog.d(TAG, "handleMessage( MSG_ON_ENABLED on = " + on + " )");
                        setDolbySurroundEnabled(on);
                    }
                    break;
                default:
                    break;
            } // switch

            // Every message, including unknown ones, is reported as handled.
            return true;
        }        
    }
}
