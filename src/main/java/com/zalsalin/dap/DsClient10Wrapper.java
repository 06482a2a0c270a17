package com.zalsalin.dap;

import android.content.Context;
import android.media.dolby.DsClient;
import android.media.dolby.DsClientSettings;
import android.media.dolby.IDsClientEvents;
import android.util.Log;

///////////////////////////////////////////////////////////////////////////////
//	DS1.0 specific client. Instantiate only if needed.
//
//  Allows the cleaner integration of DS0.x and DS1.x Clients.
///////////////////////////////////////////////////////////////////////////////
class DsClient10Wrapper implements IDsClientEvents, IDsClient {
	/**
	 * Fixed strings returned by getDsVersion and getDsApVersion; they are not queried from the
	 * service.
	 */
	private final static String VERSION_DS = "DS.1.x";
	private final static String VERSION_DS_DAP = "APPv1 version v1.x";
	private static final String TAG = "DsClient07Wrapper";
	private DsClient mDsClient = null;
	private boolean mDsClientConnected = false;
	private boolean mDsClientBound = false;
	private Context mContext = null;
	private DsClientEventListener mListener = null;
	
	/**
	 * Leaves the client, context and listener null; only the two-argument constructor gives a
	 * usable wrapper.
	 */
	public DsClient10Wrapper(){
		mDsClientConnected = false;
	}
	
	public DsClient10Wrapper(Context context, DsClientEventListener dslistener){
		mDsClientConnected = false;
		mContext = context;
		mListener = dslistener;
		// Create the DS client
		try{
			// If this throws, mDsClient stays null. Later calls then end in their catch blocks,
			// and release returns early because init never binds.
			mDsClient = new DsClient();
			Log.i(TAG,"DS client" + 
					"1.0" +
					" created, thread:" + 
					Thread.currentThread().getName()+" id:"+
					Thread.currentThread().getId());
		}catch (Exception e)
		{
			Log.e(TAG,"Exception creating DS client: "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/*
	 * Local wrappers for IDsClient API
	 */
	@Override
	public void init()
	{
		//
		//	Bind to the DS Service.
		//
		//	If this fails for some reason "mDsClientConnected" will not be 
		//		set to true.
		//
		try{
			Log.i(TAG,"Binding DS" + "1.0" + " Service");
			// Assigns the event listener to be this class,
			//  required to trigger the clients callbacks.
			mDsClient.setEventListener(this); 
			// The connected flag is not set here; it turns true only when onClientConnected
			// arrives.
			mDsClient.bindToRemoteRunningService(mContext);
			mDsClientBound = true;
		}catch(Exception e){
			Log.e(TAG,"Exception binding DS client: "+e.getMessage());
			e.printStackTrace();
		}
	}
	//
	//Calls from DSCLient
	//
	public void onClientConnected() {
		Log.d(TAG,"-> onClientConnected "+ Thread.currentThread().getName()+" id:"+
				Thread.currentThread().getId());
		mDsClientConnected = true;
		mListener.onClientConnected();
		DLog.d(TAG,"<- onClientConnected:"+mDsClientConnected);
	}
	/**
	 * Cleared before the listener hears of it, so setDsOn does nothing from then on.
	 */
	public void onClientDisconnected() {
		DLog.d(TAG,"-> onClientDisconnected");
		mDsClientConnected = false;
		mListener.onClientDisconnected();
		DLog.d(TAG,"<- onClientDisconnected:"+mDsClientConnected);
	}
	public void onDolbySurroundOn(boolean isOn) {
		DLog.d(TAG,"-> onDolbySurroundOn");
		mListener.onDolbySurroundOn(isOn);
	}
	public void onProfileNameChanged(int profile, String newName) {
		mListener.onProfileNameChanged(profile, newName);
	}
	/**
	 *  When the profile has changed.
	 */
	public void onProfileSelected(int profile) {
		DLog.d(TAG,"-> onProfileSelected");
		mListener.onProfileSelected(profile);
	}
	/**
	 * 	Happens when the profile settings has changed
	 */
	public void onProfileSettingsChanged(int profile) {
		DLog.d(TAG,"-> onProfileSettingsChanged");
		mListener.onProfileSettingsChanged(profile);
	}
	//
	//	Public IDsClient API...
	//
	@Override
	public void setDsOn(boolean isOn){
		// Only this setter checks the connection. The other calls go straight to the client and
		// rely on their catch.
		if (mDsClientConnected)
		{
			try
			{
				// The message is built even when DLog suppresses it, so getDsOn is always called
				// on the client before the set.
				DLog.d(TAG,"->setDsOn on/off:"+
						mDsClient.getDsOn()+ " changed to:"+isOn);
				mDsClient.setDsOn(isOn);
			}catch (Exception e)
			{
				Log.e(TAG,"Exception setting DS client "+(isOn?"on":"off")+
						" : " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * IsDsOn
	 */
	@Override
	public boolean getDsOn(){
		// A failure reads as off rather than as an error.
		boolean isDsOn = false;
		
		try{
			isDsOn = mDsClient.getDsOn();
		}catch (Exception e){
			Log.e(TAG,"Exception getting DS client on state : " + e.getMessage());
			e.printStackTrace();
		}
		return isDsOn;
	}

	@Override
	public int getProfileCount(){
		// A failure returns 0, the same as having no profiles.
		int count = 0;
		try{
			count = mDsClient.getProfileCount();
		}catch(Exception e)
		{
			Log.e(TAG,"Exception getting number of DS profiles : "+e.getMessage());
			e.printStackTrace();
		}
		return count;
	}

	@Override
	public String[] getProfileNames(){
		// A failure returns null, so callers must check before indexing.
		String[] profiles = null;
		try {
			profiles = mDsClient.getProfileNames();
		} catch (Exception e) {
			Log.e(TAG,"Exception getting DS profile names : "+e.getMessage());
			e.printStackTrace();
		}
		return profiles;
	}

	@Override
	public void setSelectedProfile(int profile){
		try {
			mDsClient.setSelectedProfile(profile);
		} catch (Exception e) {
			Log.e(TAG,"Exception selecting DS profile '"+profile+"' : "+e.getMessage());
			e.printStackTrace();
		}
	}
	/**
	 * Same as setSelectedProfile for this client.
	 */
	@Override
	public void setSelectedDolbyProfile(int profile){
		setSelectedProfile(profile);
	}

	@Override
	public int getSelectedProfile(){
		// A failure reads as profile 0, which looks the same as really having profile 0 selected.
		int newprofile = 0;
		try {
			newprofile = mDsClient.getSelectedProfile();
	    } catch (Exception e) {
			Log.e(TAG,"Exception getting DS profile : "+e.getMessage());
			e.printStackTrace();
			}
		return newprofile;
	}

	@Override
	public void setProfileSettings(int profile, Object settings){
		// Settings of any other type, null included, are ignored without logging.
		if (settings instanceof DsClientSettings){
			try {
				mDsClient.setProfileSettings(profile, (DsClientSettings)settings);
			} catch (Exception e) {
				Log.e(TAG,"Exception setting DS profile settings : "+e.getMessage());
				e.printStackTrace();
			}
		}
	}

	@Override
	public Object getProfileSettings(int profile){
		DsClientSettings settings = null;
		try { 
				settings = mDsClient.getProfileSettings(profile);
			} catch (Exception e) {
				Log.e(TAG,"Exception setting DS profile settings : "+e.getMessage());
				e.printStackTrace();
			}
		return settings;
	}

	@Override
	public void resetProfile(int profile){
		try {
			 mDsClient.resetProfile(profile);
			} catch (Exception e) {
				Log.e(TAG,"Exception resetting DS profile '"
						+profile+"' : "+e.getMessage());
				e.printStackTrace();
			}
	}

	@Override
	public void setProfileName(int profile, String name){
		try {
			mDsClient.setProfileName(profile, name);
		} catch (Exception e) {
			Log.e(TAG,"Exception setting DS profile '"+profile+"' name : "+e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public String getDsVersion(){
		// Each call returns a new String object: equal by equals, but not by ==.
		return (new String(VERSION_DS));
	}
	@Override
	public String getDsApVersion(){
		return (new String(VERSION_DS_DAP));
	}
	@Override
	public boolean isProfileModified(int profile){
		boolean ismodified = false;
		try {
			ismodified = mDsClient.isProfileModified(profile);
		} catch (Exception e) {
			Log.e(TAG,"Exception checking DS profile '"+profile+"' is modified: "+e.getMessage());
			e.printStackTrace();
		}
		return ismodified;
	}
	@Override
	public void setIeqPreset(int device, int preset){
		try {
			mDsClient.setIeqPreset(device, preset);
		} catch (Exception e) {
			Log.e(TAG,"Exception setting DS IEQ preset '"+preset+"' : "+e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public int getIeqPreset(int profile){
		// A failure returns preset 0.
		int preset = 0;
		try {
			preset = mDsClient.getIeqPreset(profile);
		} catch (Exception e) {
			Log.e(TAG,"Exception getting DS IEQ preset : "+e.getMessage());
			e.printStackTrace();
		}
		return preset;
	}
	/**
	 * After release has been called the object should be discarded, or
	 * 		init() called to bind again.
	 */
	@Override
	public void release(){
		// Acts whenever init has bound the service, connected yet or not. The listener is
		// detached before the service is unbound, and init can bind again afterwards.
		if( mDsClientBound)
		{
			DLog.d(TAG,"Unbinding DS" + "0.7" + " client");
			mDsClientBound = false;
			mDsClientConnected = false;
			mDsClient.setEventListener(null); 
			mDsClient.unBindFromRemoteRunningService(mContext);
		} 
	}
	
	// Not supported by this client
	@Override
	public void setNonPersistentMode(boolean isOn) {
		// Statement intentionally left blank.
	}
	/**
	 * Unsupported here: setters do nothing and getters return 0 or null, so callers must handle
	 * null arrays.
	 */
	@Override
	public int getBandCount() {
		// Statement intentionally left blank.
		return 0;
	}
	@Override
	public int[] getBandFrequencies() {
		// Statement intentionally left blank.
		return null;
	}
	@Override
	public void setGeq(int device, int mode, float[] gains) {
		// Statement intentionally left blank.
	}
	@Override
	public float[] getGeq(int device, int mode) {
		// Statement intentionally left blank.
		return null;
	}
	@Override
	public void setDsApParam(String paramname, int[] values) {
		// Statement intentionally left blank.
	}
	@Override
	public int[] getDsApParam(String paramname) {
		// Statement intentionally left blank.
		return null;
	}

}
