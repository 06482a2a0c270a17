/*
 * Stand-in for the device's DS1.3 Dolby framework class android.dolby.DsClient, the client of the
 * system's Dolby service. As on a device, the service state is one per process and shared by every
 * client object; its events reach each bound client's listener later, posted to the main Looper.
 * It has setDsOn and not the later setDsOnChecked.
 */
package android.dolby;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class DsClient {
    private static final String[] PROFILE_NAMES = {"Movie", "Music", "Game", "Voice", "Custom 1", "Custom 2"};
    private static final int[] BAND_FREQUENCIES = {32, 64, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};

    private static final Object LOCK = new Object();
    private static final List<DsClient> sBound = new ArrayList<DsClient>();
    private static final String[] sNames = PROFILE_NAMES.clone();
    private static final DsClientSettings[] sProfiles = new DsClientSettings[PROFILE_NAMES.length];
    private static boolean sOn = false;
    private static int sSelected = 0;
    private static boolean sNonPersistent = false;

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

    public void bindDsService(Context context) {
        synchronized (LOCK) {
            if (!sBound.contains(this)) {
                sBound.add(this);
            }
        }
        post(this, new Event() {
            public void send(IDsClientEvents l) { l.onClientConnected(); }
        });
    }

    public void unBindDsService(Context context) {
        synchronized (LOCK) {
            sBound.remove(this);
        }
    }

    private static void post(final DsClient client, final Event event) {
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
        for (DsClient client : sBound) {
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

    public String getDsVersion() {
        return "1.3";
    }

    public String getDsApVersion() {
        return "1.3.0";
    }

    public void setNonPersistentMode(boolean on) {
        synchronized (LOCK) {
            sNonPersistent = on;
        }
    }

    public boolean getDsOn() {
        synchronized (LOCK) {
            return sOn;
        }
    }

    public void setDsOn(final boolean on) {
        synchronized (LOCK) {
            sOn = on;
            broadcast(new Event() {
                public void send(IDsClientEvents l) { l.onDsOn(on); }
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
            return !profile(profile).sameAs(new DsClientSettings());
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

    public int getBandCount() {
        return BAND_FREQUENCIES.length;
    }

    public int[] getBandFrequencies() {
        return BAND_FREQUENCIES.clone();
    }

    public float[] getGeq(int profile, int preset) {
        synchronized (LOCK) {
            float[] gains = profile(profile).geq.get(preset);
            return gains == null ? new float[BAND_FREQUENCIES.length] : gains.clone();
        }
    }

    public void setGeq(int profile, int preset, float[] gains) {
        if (gains.length != BAND_FREQUENCIES.length) {
            throw new IllegalArgumentException("Expected " + BAND_FREQUENCIES.length + " band gains");
        }
        synchronized (LOCK) {
            profile(profile).geq.put(preset, gains.clone());
            settingsChanged(profile);
        }
    }

    /** AP parameters belong to the selected profile; one that was never set reads 0. */
    public int[] getDsApParam(String name) {
        synchronized (LOCK) {
            Integer value = sProfiles[sSelected].apParams.get(name);
            return new int[]{value == null ? 0 : value};
        }
    }

    public void setDsApParam(String name, int[] data) {
        if (data.length != 1) {
            throw new IllegalArgumentException("AP parameter " + name + " takes one value");
        }
        synchronized (LOCK) {
            sProfiles[sSelected].apParams.put(name, data[0]);
            settingsChanged(sSelected);
        }
    }
}
