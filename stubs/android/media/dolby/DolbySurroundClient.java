/*
 * Stand-in for the device's DS0.7 Dolby framework class android.media.dolby.DolbySurroundClient,
 * the client of the system's Dolby service. As on a device, the service state is one per process
 * and shared by every client object; its events reach each bound client's listener later, posted
 * to the main Looper.
 */
package android.media.dolby;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class DolbySurroundClient {
    private static final String[] PROFILE_NAMES = {"Movie", "Music", "Game", "Voice", "Custom 1", "Custom 2"};

    private static final Object LOCK = new Object();
    private static final List<DolbySurroundClient> sBound = new ArrayList<DolbySurroundClient>();
    private static final String[] sNames = PROFILE_NAMES.clone();
    private static final DsClientSettings[] sProfiles = new DsClientSettings[PROFILE_NAMES.length];
    private static boolean sOn = false;
    private static int sSelected = 0;

    static {
        for (int i = 0; i < sProfiles.length; i++) {
            sProfiles[i] = new DsClientSettings();
        }
    }

    private IDsClientEvents mListener = null;

    private interface Event {
        void send(IDsClientEvents listener);
    }

    public void setEventListener(IDsClientEvents listener) {
        mListener = listener;
    }

    public void bindToRemoteRunningService(Context context) {
        synchronized (LOCK) {
            if (!sBound.contains(this)) {
                sBound.add(this);
            }
        }
        post(this, new Event() {
            public void send(IDsClientEvents l) { l.onClientConnected(); }
        });
    }

    public void unBindFromRemoteRunningService(Context context) {
        synchronized (LOCK) {
            sBound.remove(this);
        }
    }

    private static void post(final DolbySurroundClient client, final Event event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                IDsClientEvents listener = client.mListener;
                boolean bound;
                synchronized (LOCK) {
                    bound = sBound.contains(client);
                }
                if (bound && listener != null) {
                    event.send(listener);
                }
            }
        });
    }

    /** Called with LOCK held, so the events are queued in the order of the changes. */
    private static void broadcast(Event event) {
        for (DolbySurroundClient client : sBound) {
            post(client, event);
        }
    }

    private static DsClientSettings profile(int profile) {
        if (profile < 0 || profile >= sProfiles.length) {
            throw new IllegalArgumentException("Invalid profile " + profile);
        }
        return sProfiles[profile];
    }

    private static void settingsChanged(final int profile) {
        broadcast(new Event() {
            public void send(IDsClientEvents l) { l.onProfileSettingsChanged(profile); }
        });
    }

    public boolean getDolbySurroundOn() {
        synchronized (LOCK) {
            return sOn;
        }
    }

    public void setDolbySurroundOn(final boolean on) {
        synchronized (LOCK) {
            sOn = on;
            broadcast(new Event() {
                public void send(IDsClientEvents l) { l.onDolbySurroundOn(on); }
            });
        }
    }

    public int getProfileCount() {
        return sProfiles.length;
    }

    public String[] getProfileNames() {
        synchronized (LOCK) {
            return sNames.clone();
        }
    }

    public void setProfileName(final int profile, final String name) {
        synchronized (LOCK) {
            profile(profile);
            sNames[profile] = name;
            broadcast(new Event() {
                public void send(IDsClientEvents l) { l.onProfileNameChanged(profile, name); }
            });
        }
    }

    public int getSelectedProfile() {
        synchronized (LOCK) {
            return sSelected;
        }
    }

    public void setSelectedProfile(final int profile) {
        synchronized (LOCK) {
            profile(profile);
            sSelected = profile;
            broadcast(new Event() {
                public void send(IDsClientEvents l) { l.onProfileSelected(profile); }
            });
        }
    }

    public DsClientSettings getProfileSettings(int profile) {
        synchronized (LOCK) {
            return profile(profile).copy();
        }
    }

    public void setProfileSettings(int profile, DsClientSettings settings) {
        synchronized (LOCK) {
            profile(profile);
            sProfiles[profile] = settings.copy();
            settingsChanged(profile);
        }
    }

    public void resetProfile(int profile) {
        synchronized (LOCK) {
            profile(profile);
            sProfiles[profile] = new DsClientSettings();
            settingsChanged(profile);
        }
    }

    public boolean isProfileModified(int profile) {
        synchronized (LOCK) {
            return profile(profile).ieqPreset != new DsClientSettings().ieqPreset;
        }
    }

    public int getIeqPreset(int profile) {
        synchronized (LOCK) {
            return profile(profile).ieqPreset;
        }
    }

    public void setIeqPreset(int profile, int preset) {
        synchronized (LOCK) {
            profile(profile).ieqPreset = preset;
            settingsChanged(profile);
        }
    }
}
