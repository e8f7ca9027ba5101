/*
 * Tests the ZChatAudio plugin on a simulated phone through BridgeTestCase.call, covering
 * startCall, setSpeaker, setProximity, getState and endCall, the route watcher and activity
 * destruction. Each test checks the audio mode, the communication device the AudioManager shadow
 * reports, and whether the proximity wake lock is held. The phone starts in ringtone mode, so
 * restoring the mode after a call can be told apart from setting a default.
 */
package br.com.talnobex.zchat;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.PowerManager;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowPowerManager;

public class ZChatAudioPluginTest extends BridgeTestCase {

    /**
     * Tests idle the main looper for this long and expect the route watcher to have run at least
     * once in that time.
     */
    private static final Duration WATCH = Duration.ofMillis(1500);
    private final AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
    private final AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    private AudioManager audio;

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    /** The phone: earpiece, built-in speaker and proximity sensor, ringing before the call. */
    @Before
    public void phone() {
        audio = activity.getSystemService(AudioManager.class);
        // Only an earpiece and a speaker are listed, so the default route is the earpiece. Tests
        // replace this list to add a headset or remove the speaker.
        shadowOf(audio).setAvailableCommunicationDevices(List.of(earpiece, speaker));
        // The proximity wake-lock level is marked as supported so the plugin can take that lock.
        shadowOf(activity.getSystemService(PowerManager.class))
                .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        // This runs after BridgeTestCase.launch, because JUnit runs a superclass's @Before first,
        // so the activity already exists here.
        audio.setMode(AudioManager.MODE_RINGTONE);
    }

    private static boolean proximityHeld() {
        // This is the most recent wake lock created by any code in the test. It is null when none
        // has been created, which counts as not held.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        return lock != null && lock.isHeld();
    }

    @Test
    public void startCallRoutesAndASecondOneOnlyChangesTheRoute() throws Exception {
        call("startCall", "{}");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(earpiece, audio.getCommunicationDevice());
        assertTrue(proximityHeld());

        // A second startCall during a call changes only the route. The endCall below still
        // restores ringtone mode, which was the mode before the first call.
        call("startCall", "{\"speaker\":true}");
        assertEquals(speaker, audio.getCommunicationDevice());
        assertFalse(proximityHeld());
        call("endCall", "{}");
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
    }

    @Test
    public void aHeadsetReplacesOnlyTheEarpieceAndAMissingDeviceIsReported() throws Exception {
        AudioDeviceInfo headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        shadowOf(audio).setAvailableCommunicationDevices(List.of(earpiece, speaker, headset));
        call("startCall", "{}");
        // A wired headset takes the earpiece's place as the default route. Because it is not the
        // earpiece, the proximity lock stays released.
        assertEquals(headset, audio.getCommunicationDevice());
        assertFalse(proximityHeld());
        call("setSpeaker", "{\"on\":true}");
        assertEquals(speaker, audio.getCommunicationDevice());

        shadowOf(audio).setAvailableCommunicationDevices(List.of(earpiece));
        // With the speaker gone, the speaker request cannot be met, so the result reports setOk as
        // false.
        assertFalse(call("setSpeaker", "{\"on\":true}").getBoolean("setOk"));
    }

    @Test
    public void setSpeakerSwitchesTheRouteAndTheProximityLockFollows() throws Exception {
        call("startCall", "{\"speaker\":true}");
        call("setSpeaker", "{\"on\":false}");
        assertEquals(earpiece, audio.getCommunicationDevice());
        assertTrue(proximityHeld());
        call("setSpeaker", "{\"on\":true}");
        assertEquals(speaker, audio.getCommunicationDevice());
        assertFalse(proximityHeld());
    }

    @Test
    public void getStateAnswersTheChosenAndActualRoute() throws Exception {
        // Before any call, no communication device is set, and getState reports this as -1.
        assertEquals(-1, call("getState", "{}").getInt("commDevice"));
        call("startCall", "{\"speaker\":true}");
        JSONObject state = call("getState", "{}");
        assertTrue(state.getBoolean("speaker"));
        assertTrue(state.getBoolean("actual"));
        assertTrue(state.getBoolean("setOk"));
        assertEquals(0, state.getInt("corrections"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, state.getInt("mode"));
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, state.getInt("commDevice"));
    }

    @Test
    public void setProximityTakesAndReleasesTheLock() throws Exception {
        call("setProximity", "{\"on\":true}");
        assertTrue(proximityHeld());
        call("setProximity", "{\"on\":false}");
        assertFalse(proximityHeld());
    }

    @Test
    public void endCallRestoresTheAudioOnlyAfterACallAndStopsTheWatcher() throws Exception {
        // endCall with no call in progress leaves the mode untouched.
        call("endCall", "{}");
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());

        call("startCall", "{\"speaker\":true}");
        call("endCall", "{}");
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        assertNull(audio.getCommunicationDevice());
        assertFalse(audio.isSpeakerphoneOn());

        // This outside route change after endCall is left for two watcher periods and is not
        // corrected, which shows the watcher has stopped.
        audio.setCommunicationDevice(speaker);
        shadowOf(getMainLooper()).idleFor(WATCH.multipliedBy(2));
        assertEquals(0, call("getState", "{}").getInt("corrections"));
    }

    @Test
    public void theWatcherReappliesTheChosenRouteAndCountsIt() throws Exception {
        call("startCall", "{\"speaker\":true}");
        // The route is changed outside the plugin. The watcher should restore the chosen speaker
        // route and count one correction.
        audio.setCommunicationDevice(earpiece);
        shadowOf(getMainLooper()).idleFor(WATCH);
        assertEquals(speaker, audio.getCommunicationDevice());
        assertEquals(1, call("getState", "{}").getInt("corrections"));
    }

    @Test
    public void destroyingTheActivityDuringACallEndsTheCallAudio() throws Exception {
        call("startCall", "{}");
        // Destroying the activity during a call must restore the mode and release the proximity
        // lock, with no endCall from the page.
        controller.pause().stop().destroy();
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        assertFalse(proximityHeld());
    }
}
