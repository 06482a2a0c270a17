/*
 * Runs DsClient07Wrapper and DsClient10Wrapper through the shared IDsClient interface, using
 * check() for both against their android.media.dolby device classes. Each run covers a set before
 * connection, a release before connection, saving and restoring profile settings, events from the
 * device, and silence after release.
 */
package com.zalsalin.dap;

import static com.zalsalin.dap.DolbyAudioProcessingTest.idle;
import static com.zalsalin.dap.DolbyAudioProcessingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.dolby.DolbySurroundClient;
import android.media.dolby.DsClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The DS0.7 and DS1.0 wrappers, created directly: the factory takes DS1.3 while its class is present. */
@RunWith(RobolectricTestRunner.class)
public class DsClientLegacyWrapperTest {

    static class Events implements DsClientEventListener {
        boolean connected;
        final List<Boolean> on = new ArrayList<Boolean>();
        final List<Integer> selected = new ArrayList<Integer>();

        public void onClientConnected() { connected = true; }
        public void onClientDisconnected() { }
        public void onDolbySurroundOn(boolean dsOn) { on.add(dsOn); }
        public void onProfileNameChanged(int profile, String name) { }
        public void onProfileSelected(int profile) { selected.add(profile); }
        public void onProfileSettingsChanged(int profile) { }
    }

    @Test
    public void ds07WrapperControlsTheDevice() throws Exception {
        Events events = new Events();
        check(new DsClient07Wrapper(RuntimeEnvironment.getApplication(), events), events, new DolbySurroundClient());
    }

    @Test
    public void ds10WrapperControlsTheDevice() throws Exception {
        Events events = new Events();
        check(new DsClient10Wrapper(RuntimeEnvironment.getApplication(), events), events, new DsClient());
    }

    private void check(final IDsClient wrapper, final Events events, DolbySurroundClient device) throws Exception {
        // setDsOn before init has no effect, so the device stays on.
        device.setDolbySurroundOn(true);
        wrapper.setDsOn(false);
        assertTrue("setDsOn acts only once connected", device.getDolbySurroundOn());
        // Released before the looper runs, so onClientConnected never arrives.
        wrapper.init();
        wrapper.release();
        idle();
        assertFalse("released before it connected", events.connected);
        // A second init on the same wrapper does connect.
        wrapper.init();
        waitFor(() -> events.connected);

        wrapper.setDsOn(false);
        assertFalse(device.getDolbySurroundOn());
        assertFalse(wrapper.getDsOn());
        // The wrappers expose all six device profiles, in the device's order.
        assertEquals(6, wrapper.getProfileCount());
        assertEquals(Arrays.asList(device.getProfileNames()), Arrays.asList(wrapper.getProfileNames()));

        // Settings saved after the preset change bring preset 2 back after resetProfile, so the
        // saved object keeps its values across the reset.
        wrapper.setIeqPreset(1, 2);
        Object settings = wrapper.getProfileSettings(1);
        assertTrue(wrapper.isProfileModified(1));
        wrapper.resetProfile(1);
        assertFalse(wrapper.isProfileModified(1));
        wrapper.setProfileSettings(1, settings);
        assertEquals(2, wrapper.getIeqPreset(1));

        wrapper.setSelectedDolbyProfile(3);
        assertEquals(3, wrapper.getSelectedProfile());
        // Changes made on the device reach the listener once the main looper runs.
        device.setSelectedProfile(5);
        device.setDolbySurroundOn(true);
        idle();
        assertEquals(Integer.valueOf(5), events.selected.get(events.selected.size() - 1));
        assertEquals(Boolean.TRUE, events.on.get(events.on.size() - 1));

        // After release, a change on the device adds no event.
        wrapper.release();
        int heard = events.on.size();
        device.setDolbySurroundOn(false);
        idle();
        assertEquals(heard, events.on.size());
    }
}
