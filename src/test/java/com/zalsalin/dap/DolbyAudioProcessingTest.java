/*
 * Tests DolbyAudioProcessing against a second DsClient instance, device, which reads and changes
 * the shared settings the way another app would. Each test gets an instance from
 * getDolbyAudioProcessing and waits until the listener hears onClientConnected. Callbacks reach
 * the main looper from a background thread, so tests drain that looper before they check. They
 * then compare the device's state and the recorded callbacks. setUp fixes a known device state
 * that the app must restore on suspend and release, and tearDown releases whatever instance a test
 * created.
 */
package com.zalsalin.dap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.dolby.DsClient;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DolbyAudioProcessingTest {

    /**
     * Records every callback in order, so tests can check the latest one; disconnection is
     * ignored.
     */
    static class Listener implements OnDolbyAudioProcessingEventListener {
        boolean connected;
        final List<Boolean> enabled = new ArrayList<Boolean>();
        final List<Integer> selected = new ArrayList<Integer>();

        public void onClientConnected() { connected = true; }
        public void onClientDisconnected() { }
        public void onEnabled(boolean on) { enabled.add(on); }
        public void onProfileSelected(int idx) { selected.add(idx); }
    }

    /** Another app on the device: the device's own settings before the app connects. */
    private final DsClient device = new DsClient();
    private Listener listener;
    private DolbyAudioProcessing dap;

    /**
     * Runs everything queued on the main looper, where the callbacks are delivered.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 5 s and drains the main looper between polls, because the background thread
     * posts its work there. One last drain after success delivers any follow-up callbacks.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(5);
        }
        idle();
    }

    @Before
    public void setUp() {
        // Every profile goes back to its defaults, processing goes off and profile 2 is selected:
        // the state the release and suspend tests expect to see restored.
        for (int i = 0; i < device.getProfileCount(); i++) {
            device.resetProfile(i);
        }
        device.setDsOn(false);
        device.setSelectedProfile(2);
        idle();
    }

    @After
    public void tearDown() {
        // Some tests never create an instance, hence the null check.
        if (dap != null) {
            dap.releaseDolbyAudioProcessing();
        }
    }

    private DolbyAudioProcessing start() {
        listener = new Listener();
        dap = DolbyAudioProcessing.getDolbyAudioProcessing(RuntimeEnvironment.getApplication(), listener);
        return dap;
    }

    private DolbyAudioProcessing connect() throws Exception {
        start();
        waitFor(() -> listener.connected);
        return dap;
    }

    @Test
    public void connectTurnsProcessingOnAndSelectsProfileZeroWithDolbyDefaults() throws Exception {
        // Connecting turns processing on, selects profile 0 and sets the device's "dea" parameter
        // to {5}.
        connect();
        assertTrue(device.getDsOn());
        assertEquals(0, device.getSelectedProfile());
        assertArrayEquals(new int[]{5}, device.getDsApParam("dea"));
        assertTrue(dap.isAudioProcessingEnabled());
        assertEquals(0, dap.getSelectedProfile());
    }

    @Test
    public void nullContextOrListenerIsRefused() {
        assertThrows(IllegalArgumentException.class,
                () -> DolbyAudioProcessing.getDolbyAudioProcessing(null, new Listener()));
        assertThrows(IllegalArgumentException.class,
                () -> DolbyAudioProcessing.getDolbyAudioProcessing(RuntimeEnvironment.getApplication(), null));
    }

    @Test
    public void secondGetReleasesTheFirstInstance() throws Exception {
        // A second getDolbyAudioProcessing releases the first instance, so its calls throw
        // IllegalStateException while the new one works.
        DolbyAudioProcessing first = connect();
        connect();
        assertThrows(IllegalStateException.class, first::getNumProfiles);
        assertEquals(4, dap.getNumProfiles());
    }

    @Test
    public void processingTurnsOffAndOnOnlyAfterConnect() throws Exception {
        start();
        // Until onClientConnected arrives, these calls throw IllegalStateException.
        assertThrows(IllegalStateException.class, dap::isAudioProcessingEnabled);
        assertThrows(IllegalStateException.class, () -> dap.setAudioProcessingEnabled(false));
        waitFor(() -> listener.connected);

        dap.setAudioProcessingEnabled(false);
        idle();
        assertFalse(device.getDsOn());
        assertFalse(dap.isAudioProcessingEnabled());
        dap.setAudioProcessingEnabled(true);
        idle();
        assertTrue(device.getDsOn());
        assertTrue(dap.isAudioProcessingEnabled());
    }

    @Test
    public void fourOfTheDevicesProfilesAreShownByName() throws Exception {
        // Only the first four of the device's profiles are exposed, in the device's order, and
        // indexes outside 0 to 3 throw IllegalArgumentException.
        connect();
        assertEquals(4, dap.getNumProfiles());
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < dap.getNumProfiles(); i++) {
            names.add(dap.getProfileName(i));
        }
        assertEquals(Arrays.asList(device.getProfileNames()).subList(0, 4), names);
        assertThrows(IllegalArgumentException.class, () -> dap.getProfileName(4));
        assertThrows(IllegalArgumentException.class, () -> dap.getProfileName(-1));
    }

    @Test
    public void selectedProfilesBeyondTheFourReadAsPrivate() throws Exception {
        connect();
        // Profiles 0 to 3 can be set and are reported as themselves, and 4 is refused.
        dap.setProfile(3);
        idle();
        assertEquals(3, device.getSelectedProfile());
        assertEquals(3, dap.getSelectedProfile());
        assertEquals(Integer.valueOf(3), listener.selected.get(listener.selected.size() - 1));
        assertThrows(IllegalArgumentException.class, () -> dap.setProfile(4));

        // Profile 5, selected on the device, is beyond the four, so both getSelectedProfile and
        // the listener report DOLBY_PRIVATE_PROFILE.
        device.setSelectedProfile(5);
        idle();
        assertEquals(DolbyAudioProcessing.DOLBY_PRIVATE_PROFILE, dap.getSelectedProfile());
        assertEquals(Integer.valueOf(DolbyAudioProcessing.DOLBY_PRIVATE_PROFILE),
                listener.selected.get(listener.selected.size() - 1));
    }

    @Test
    public void setProfileStartsTheProfileFromItsDefaults() throws Exception {
        connect();
        // The preset was changed on the device first, so the reset of profile 1 shows in
        // getIeqPreset going back to 0 and "dea" becoming {7}.
        device.setIeqPreset(1, 3);
        dap.setProfile(1);
        assertEquals(0, device.getIeqPreset(1));
        assertArrayEquals(new int[]{7}, device.getDsApParam("dea"));
    }

    @Test
    public void suspendPutsTheDeviceSettingsBackAndRestartReappliesTheApps() throws Exception {
        connect();
        dap.setProfile(1);
        // Suspending brings back the setUp state, with processing off and profile 2; restarting
        // applies the app's state again, with processing on and profile 1.
        dap.suspendSession(true);
        assertFalse(device.getDsOn());
        assertEquals(2, device.getSelectedProfile());

        dap.restartSession(true);
        assertTrue(device.getDsOn());
        assertEquals(1, device.getSelectedProfile());
    }

    @Test
    public void suspendAndRestartEachActOnceInTurn() throws Exception {
        connect();
        // A restart without a prior suspend leaves the device's profile 3 alone. A second suspend
        // in a row does not restore again, so the profile 1 set on the device stays.
        device.setSelectedProfile(3);
        dap.restartSession(true);
        assertEquals(3, device.getSelectedProfile());

        dap.suspendSession(true);
        assertEquals(2, device.getSelectedProfile());
        device.setSelectedProfile(1);
        dap.suspendSession(true);
        assertEquals(1, device.getSelectedProfile());
    }

    @Test
    public void processingTurnedOffElsewhereIsOverriddenUntilSuspended() throws Exception {
        connect();
        // While the session is active, processing turned off on the device is turned back on, and
        // the listener never hears false.
        device.setDsOn(false);
        waitFor(() -> device.getDsOn());
        waitFor(() -> listener.enabled.get(listener.enabled.size() - 1));
        assertFalse(listener.enabled.contains(false));

        // After suspendSession(false) the same change sticks, and the listener hears false.
        dap.suspendSession(false);
        device.setDsOn(false);
        idle();
        assertFalse(device.getDsOn());
        assertEquals(Boolean.FALSE, listener.enabled.get(listener.enabled.size() - 1));
    }

    /**
     * Reads a private field declared on the owner's own class.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void releaseBeforeTheServiceConnectsUnbindsTheClient() throws Exception {
        start();
        Object manager = field(dap, "mDS");
        long end = System.currentTimeMillis() + 5000;
        // Exits once the manager's mDolbyClient exists and the main looper has work queued, so
        // binding has started but the connection has not been delivered. The release then comes
        // before the connection, and setDsOn through that client must not reach the device.
        while (field(manager, "mDolbyClient") == null || shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        IDsClient client = (IDsClient) field(manager, "mDolbyClient");
        dap.releaseDolbyAudioProcessing();
        idle();
        client.setDsOn(true);
        assertFalse("the released client never connects", device.getDsOn());
    }

    @Test
    public void releasePutsTheDeviceBackAndEndsTheSession() throws Exception {
        connect();
        dap.setProfile(3);
        // Release restores processing off and profile 2.
        dap.releaseDolbyAudioProcessing();
        assertFalse(device.getDsOn());
        assertEquals(2, device.getSelectedProfile());

        // Any thread named DsClientHandlerThread must end within 5 s of the release.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("DsClientHandlerThread")) {
                t.join(5000);
                assertFalse(t.isAlive());
            }
        }
        // Counts the callbacks so far; the device changes below must add none.
        int events = listener.enabled.size() + listener.selected.size();
        device.setDsOn(true);
        device.setSelectedProfile(0);
        idle();
        assertEquals(events, listener.enabled.size() + listener.selected.size());

        List<ThrowingRunnable> calls = Arrays.<ThrowingRunnable>asList(
                () -> dap.setAudioProcessingEnabled(true), dap::isAudioProcessingEnabled,
                dap::getNumProfiles, () -> dap.getProfileName(0), () -> dap.setProfile(0),
                dap::getSelectedProfile, () -> dap.suspendSession(true), () -> dap.restartSession(true));
        for (ThrowingRunnable call : calls) {
            assertThrows(IllegalStateException.class, call);
        }
        dap.releaseDolbyAudioProcessing();
    }
}
