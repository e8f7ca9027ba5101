/*
 * Keeps a call's audio routing in line with the JavaScript side's speaker choice. startCall saves
 * the current audio mode, marks the call active, starts the periodic watcher and applies the
 * choice. setSpeaker changes the choice, and endCall or plugin destruction runs stop to restore
 * the mode and clear the routing. inCall, speaker and the counters are shared between plugin calls
 * and the main-thread watcher. startCall, setSpeaker and getState each answer with a snapshot of
 * chosen and actual routing.
 */
package br.com.talnobex.zchat;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Controle de áudio da chamada. Mantém o modo IN_COMMUNICATION durante a chamada,
// aplica a rota escolhida (alto-falante ou auricular) e a reaplica periodicamente,
// corrigindo se outro componente inverter a rota.
@CapacitorPlugin(name = "ZChatAudio")
public class ZChatAudioPlugin extends Plugin {

    /**
     * Watcher period in milliseconds, so a wrong route is corrected within about 1.5 seconds.
     */
    private static final long WATCH_MS = 1500;
    /**
     * Bound to the main looper, so the watcher runs on the main thread, not the plugin thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock proximity;
    /**
     * Saved by the first startCall of a call and restored by stop.
     */
    private int previousMode = AudioManager.MODE_NORMAL;
    private boolean inCall;
    private boolean speaker;
    /**
     * Outcome of the latest routing attempt, reported as setOk; it stays true until the first
     * routing.
     */
    private boolean lastSetResult = true;
    /**
     * Reset on each new call and reported so the JavaScript side can see how often the route
     * drifted.
     */
    private int corrections;

    /**
     * Runs every WATCH_MS on the main thread while a call is active. It stops rescheduling once
     * inCall is false and counts each time the actual route differed from the chosen one. It holds
     * the plugin's lock, as stop and setSpeakerChoice do on the plugin thread, so it can't route
     * again after stop has cleared the call's route.
     */
    private final Runnable watcher = new Runnable() {
        @Override
        public void run() {
            synchronized (ZChatAudioPlugin.this) {
                if (!inCall) return;
                if (actualSpeaker() != speaker) {
                    corrections++;
                    route(speaker);
                }
                handler.postDelayed(this, WATCH_MS);
            }
        }
    };

    private AudioManager audio() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @PluginMethod
    public void startCall(PluginCall call) {
        AudioManager am = audio();
        // Only the first startCall of a call saves the mode and schedules the watcher. A repeat
        // would otherwise save IN_COMMUNICATION as the mode to restore and run two watchers.
        if (!inCall) {
            previousMode = am.getMode();
            inCall = true;
            corrections = 0;
            handler.postDelayed(watcher, WATCH_MS);
        }
        // A missing or null option counts as false, meaning earpiece.
        setSpeakerChoice(Boolean.TRUE.equals(call.getBoolean("speaker", false)));
        resolveState(call);
    }

    @PluginMethod
    public void setSpeaker(PluginCall call) {
        setSpeakerChoice(Boolean.TRUE.equals(call.getBoolean("on", false)));
        resolveState(call);
    }

    // Devolve o estado real do aparelho (confirma em que lugar o alto-falante está).
    @PluginMethod
    public void getState(PluginCall call) {
        resolveState(call);
    }

    @PluginMethod
    public void setProximity(PluginCall call) {
        // Works whether or not a call is active. A later setSpeakerChoice during a call can take
        // or drop the lock again.
        if (Boolean.TRUE.equals(call.getBoolean("on", false))) {
            acquireProximity();
        } else {
            releaseProximity();
        }
        call.resolve();
    }

    @PluginMethod
    public void endCall(PluginCall call) {
        stop();
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // stop returns early outside a call without touching the lock, so this release covers a
        // lock taken through setProximity alone.
        stop();
        releaseProximity();
    }

    private synchronized void stop() {
        // Runs before the inCall check, so a pending watcher is dropped in every case.
        handler.removeCallbacks(watcher);
        if (!inCall) return;
        AudioManager am = audio();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice();
        am.setSpeakerphoneOn(false);
        am.setMode(previousMode);
        inCall = false;
        speaker = false;
        releaseProximity();
    }

    /**
     * BLE headsets are only recognised from API 31, where that type constant exists.
     */
    private static boolean isHeadset(int type) {
        if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || type == AudioDeviceInfo.TYPE_USB_HEADSET) return true;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && type == AudioDeviceInfo.TYPE_BLE_HEADSET;
    }

    private synchronized void setSpeakerChoice(boolean s) {
        // Stored before routing so the watcher compares the real route against the new choice.
        speaker = s;
        boolean earpiece = route(s);
        // The proximity lock is held only while the sound leaves the earpiece. For example,
        // earpiece chosen with a wired headset present makes route return false, so the lock is
        // released.
        if (inCall && earpiece) {
            acquireProximity();
        } else {
            releaseProximity();
        }
    }

    // Aplica a rota (fone de ouvido prevalece sobre o auricular). Retorna true quando a
    // rota resultante é o auricular do aparelho.
    private boolean route(boolean s) {
        AudioManager am = audio();
        // Outside a call the mode is left alone, so setSpeaker before startCall only changes the
        // route.
        if (inCall && am.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo wantSpeaker = null;
            AudioDeviceInfo wantEarpiece = null;
            AudioDeviceInfo wantHeadset = null;
            // The speaker and earpiece slots keep the last matching device. The headset slot keeps
            // the first.
            for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                final int t = d.getType();
                if (s && t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) wantSpeaker = d;
                if (!s && t == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) wantEarpiece = d;
                if (wantHeadset == null && isHeadset(t)) wantHeadset = d;
            }
            AudioDeviceInfo pick = s ? wantSpeaker : wantEarpiece;
            // A headset replaces only the earpiece; choosing the speaker ignores any headset.
            if (!s && wantHeadset != null) pick = wantHeadset;
            am.setSpeakerphoneOn(s);
            // With no matching device nothing is set and the result is recorded as a failure.
            lastSetResult = pick != null && am.setCommunicationDevice(pick);
            return pick != null && pick.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
        }
        am.setSpeakerphoneOn(s);
        lastSetResult = am.isSpeakerphoneOn() == s;
        // Before API 31 the earpiece is assumed unless a wired or SCO headset is active.
        return !s && !am.isWiredHeadsetOn() && !am.isBluetoothScoOn();
    }

    private boolean actualSpeaker() {
        AudioManager am = audio();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // When no communication device is set, this falls through to the speakerphone flag.
            AudioDeviceInfo c = am.getCommunicationDevice();
            if (c != null) return c.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        }
        @SuppressWarnings("deprecation")
        boolean on = am.isSpeakerphoneOn();
        return on;
    }

    @SuppressWarnings("deprecation")
    private void acquireProximity() {
        // An already held lock is kept rather than stacked.
        if (proximity != null && proximity.isHeld()) return;
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        if (pm == null || !pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return;
        proximity = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "zchat:ligacao");
        // The lock times out after 2 × 60 × 60 × 1000 = 7,200,000 ms, which is two hours.
        proximity.acquire(2L * 60 * 60 * 1000);
    }

    private void releaseProximity() {
        // The flag keeps the screen off until nothing is near the sensor.
        if (proximity != null && proximity.isHeld()) proximity.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
        proximity = null;
    }

    private void resolveState(PluginCall call) {
        AudioManager am = audio();
        JSObject out = new JSObject();
        out.put("speaker", speaker);
        out.put("actual", actualSpeaker());
        out.put("mode", am.getMode());
        out.put("sdk", Build.VERSION.SDK_INT);
        out.put("device", Build.MANUFACTURER + " " + Build.MODEL);
        @SuppressWarnings("deprecation")
        boolean on = am.isSpeakerphoneOn();
        out.put("speakerphoneOn", on);
        out.put("setOk", lastSetResult);
        out.put("corrections", corrections);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo c = am.getCommunicationDevice();
            // -1 marks that no communication device is set.
            out.put("commDevice", c == null ? -1 : c.getType());
        }
        call.resolve(out);
    }
}
