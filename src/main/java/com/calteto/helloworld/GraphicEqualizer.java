/*
 * Wraps an Android Equalizer for the player's current audio session and records whether the user
 * wants it on. The enabled flag lives in this object even before any Equalizer exists. When
 * ExoPlayer reports a new audio session, onAudioSessionIdChanged stores the id in
 * RadioApplication, then recreates the Equalizer through initEqualizer. If the device cannot
 * create one, a short timer switches the flag off. checkEqualizerAvailability inspects the
 * platform effect list and can set the app-wide availability flag or disable the equalizer.
 */
package com.calteto.helloworld;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.CountDownTimer;

import com.google.android.exoplayer2.Player;

public class GraphicEqualizer implements Player.Listener {

    private String TAG = "** Equalizer **";


    private ExoPlayer1 _player = null;
    private android.media.audiofx.Equalizer equalizer = null;
    /**
     * Becomes true only after an Equalizer has been created and enabled without an exception, and
     * nothing here resets it.
     */
    public boolean isInit = false;
    /**
     * Set by checkEqualizerAvailability when no equalizer effect is found; initEqualizer's failure
     * path branches on it.
     */
    public boolean messageAboutDisablingEqualizerFlg = false;
    private MainActivity _activity = StaticUtils._activity;

    /**
     * The flag is stored even while no Equalizer exists yet. initEqualizer reads it later
     * and passes it to the new instance.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if(this.equalizer != null) {
            this.equalizer.setEnabled(enabled);
        }
    }

    public final boolean getEnabled() {
        return enabled;
    }

    private boolean enabled = false;

    /**
     * Does nothing unless a session id of zero or more is known and the flag is on. Any previous
     * instance is released first, so at most one Equalizer stays attached. A failure schedules
     * setEnabled(false) 250 ms later, which clears the flag so later calls skip creation.
     */
    public void initEqualizer() {
        if (RadioApplication.audioSessionId >= 0 && this.enabled) {
            try {
                if(this.equalizer != null) {
                    this.equalizer.release();
                    this.equalizer = null;
                }
                this.equalizer = new android.media.audiofx.Equalizer(0, RadioApplication.audioSessionId);
                this.equalizer.getNumberOfBands();
                this.equalizer.getNumberOfPresets();
                this.equalizer.setEnabled(true);
                this.equalizer.setEnabled(this.enabled);
                this.isInit = true;
            } catch (Exception e) {
                // Equalizer is not supported on this device, switch it off shortly afterwards
                if(messageAboutDisablingEqualizerFlg == true){
                    CountDownTimer t = new CountDownTimer(250, 50) {
                        public void onTick(long millisUntilFinished) { }
                        public void onFinish() {
                            setEnabled(false);
                        }
                    };
                    t.start();
                }else{
                    CountDownTimer t = new CountDownTimer(250, 50) {
                        public void onTick(long millisUntilFinished) { }
                        public void onFinish() {
                            setEnabled(false);
                        }
                    };
                    t.start();
                }
            }
        }
    }

    public void setGain(int level) { };

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {
        RadioApplication.audioSessionId = audioSessionId;
        setEnabled(RadioApplication.equalizerFlg);
        initEqualizer();
        setEnabled(RadioApplication.equalizerFlg);
    }

    public GraphicEqualizer(ExoPlayer1 player) {
        _player = player;
    }

    /**
     * Scans the device's effect list for an equalizer. With enableIfAvailable, a hit sets
     * the app-wide flag, and a miss marks the message flag and disables the equalizer. The result
     * is returned either way.
     */
    public boolean checkEqualizerAvailability(boolean enableIfAvailable) {
        // Each descriptor is compared by effect type, so any equalizer implementation on the
        // device counts as found.
        AudioEffect.Descriptor[] descriptors = AudioEffect.queryEffects();
        boolean isEqualizerFound = false;
        for (AudioEffect.Descriptor d: descriptors) {
            if(d.type.equals(AudioEffect.EFFECT_TYPE_EQUALIZER)) {
                isEqualizerFound = true;
            }
        }
        if(enableIfAvailable){
            if(isEqualizerFound){
                RadioApplication.enableEqualizerFlg = true;
            }else{
                messageAboutDisablingEqualizerFlg = true;
                setEnabled(false);
            }
        }
        return isEqualizerFound;
    }
}
