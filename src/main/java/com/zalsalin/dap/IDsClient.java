package com.zalsalin.dap;

/*
 * Interface implemented by the Dolby Surround clients.
 */

interface IDsClient {

    /**
     * init() - Performing the intialisation of the client
     * @see #release
     */
    public abstract void init();

    /**
     * release() - locally release the client resources 
     * @see #init
     */
    public abstract void release();

    /**
     * getDsVersion() - return string type Dolby Surround version number.
     * @return the Dolby Surround version
     * @see #getDsApVersion()
     */
    public abstract String getDsVersion();

    /**
     * getDsAPVersion() - return string type Dolby Surround AP version number.
     * @return the Dolby Surround AP version
     * @see #getDsVersion()
     */
    public abstract String getDsApVersion();
    
    /**
     * setNonPersistentMode(boolean on) - Sets the non persistent mode of client 
     * implementation.
     * @param on set to true for non-persistent or false for persistent mode.
     * @see #getDsOn()
     */
    public abstract void setNonPersistentMode(boolean on);

    /**
     * getDsOn() - Gets the DS on/off state.
     * @return Return true if DS is on, false otherwise.
     * @see #setDsOn
     */
    public abstract boolean getDsOn();

    /**
     * setDsOn() - Sets the DS on/off state.
     * @param on True for on and false for off.
     */
    public abstract void setDsOn(boolean on);

    /**
     * getProfileCount() - Returns the number of DolbyProfiles supported by DS.
     * @return Returns the count of DS Profiles
     * @see #getProfileNames()
     */
    public abstract int getProfileCount();

    /**
     * getProfileNames() - Gets the profile names.
     * @return Returns the list of profile names .
     * @see #getProfileCount()
     */ 
    public abstract String[] getProfileNames();
    
    /**
     * setProfileName() - Sets the name of a profile.
     * @param index - index of selected profile
     * @param name  - profile name to be set
     * @see #getProfileCount()
     * @see #getProfileNames()
     */    
    public abstract void setProfileName(int index, String name);

    /**
     * resetProfile() - Reset profile set to default values.
     * @param pid profile index.
     * @see #getProfileCount()
     * @see #setProfileSettings
     * @see #getProfileSettings
     */
    public abstract void resetProfile(int pid);
    
    /**
     * getSelectedProfile() - Returns the profile selection index.
     * @return Returns profile selection index.
     * @see #setSelectedDolbyProfile
     */
    public abstract int getSelectedProfile();

    /**
     * setSelectedProfile() - Sets profile selected
     * @param index defines profile index
     * @see #getSelectedProfile
     */
    public abstract void setSelectedProfile(int index);
    
    /**
     * setSelectedDolbyProfile() - selects the Dolby profile with the given index
     * @param index the profile index
     * @see #setDsOn
     * @see #getSelectedProfile
     * @see #setSelectedProfile
     */
    public abstract void setSelectedDolbyProfile(int index);

    /**
     * isProfileModified() - Returns whether the profile setting has been modified.
     * @param pid the profile index.
     * @return returns whether the profile setting < pid > has been modified.
     * @see #resetProfile
     */
    public abstract boolean isProfileModified(int pid);   

    /**
     * getProfileSettings() - Gets profile settings
     * @param pid profile index
     * @return Returns profile settings
     * @see #setProfileSettings
     */
    public abstract Object getProfileSettings(int pid);

    /**
     * setProfileSettings() - Sets profile settings
     * @param pid profile index
     * @param sObj settings object
     * @see #getProfileSettings
     */
    public abstract void setProfileSettings(int pid, Object sObj);

    /**
     * getIeqPreset() - Returns preset identifier corresponding
     * to given IEQ profile index.
     * @param pid profile ID
     * @see #setIeqPreset
     */
    public abstract int getIeqPreset(int pid);
 
    /**
     * setIeqPreset() - Sets the IEQ preset for the given profile.
     * @param pid profile ID
     * @param preset preset Id.
     * @see #getIeqPreset
     */
    public abstract void setIeqPreset( int pid, int preset );

    /**
     * getBandCount() - Returns the GEQ band count.
     * @return Number of GEQ bands.
     * @see #getBandFrequencies
     */ 
    public abstract int getBandCount();

    /**
     * getBandFrequencies() - Returns the frequencies corresponding to GEQ bands.
     * @return frequency of each individual band.
     * @see #getBandCount
     */
    public abstract int[] getBandFrequencies();

    /**
     * setGeq() - Sets the target gains used for setting the band gains for given
     * profile.
     * @param pid profile identifier
     * @param preset preset identifier
     * @param gtarget The target gains used for setting the band gains for given profile.
     * @see #getGeq
     */
    public abstract void setGeq(int pid, int preset, float [] gtarget);
    
    /**
     * getGeq() - Get the target gains currently used for setting the band
     * gains for given profile.
     * @param pid profile identifier
     * @param preset preset identifier
     * @return Returns the target gains used currently for setting the
     * band gains for given profile.
     * @see #setGeq
     */
    public abstract float [] getGeq(int pid, int preset);
    
    /**
     * setDsApParam() - Sets the data of an AP parameter.
     * @param className parameter name
     * @param data data input
     */
    public abstract void setDsApParam( String className, int[] data );

    /**
     * getDsApParam() - Gets the data of an AP parameter.
     * @param className parameter name
     * @return the parameter data
     */
    public abstract int[] getDsApParam( String className );
}
