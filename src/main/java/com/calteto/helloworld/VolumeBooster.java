/*
 * Attaches a LoudnessEnhancer to the player's current audio session and keeps it in line with the
 * user's boost setting and gain. When the session changes, onAudioSessionIdChanged stores the id
 * in RadioApplication and rebuilds the effect. The enabled field holds the wanted state even while
 * no effect exists. If creating the effect throws, a short timer turns boosting off and unticks
 * the activity's checkbox. It also shows a dialog when checkLoudnessEnhancerAvailability has set
 * the message flag.
 */
package com.calteto.helloworld;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.LoudnessEnhancer;
import android.os.CountDownTimer;

import com.google.android.exoplayer2.Player;

public class VolumeBooster implements Player.Listener {
    private String TAG = "** VolumeBooster **";

    private ExoPlayer1 _player;
    private boolean enabled = false;
    private LoudnessEnhancer booster = null;

    /**
     * True only after an effect was created without error; setGain relies on it so it never calls
     * into a null booster.
     */
    public boolean isInit = false;
    public boolean messageAboutDisablingVolumeBoosterFlg = false;

    /**
     * Read once at construction, so it holds whatever activity StaticUtils had then.
     */
    private MainActivity _activity = StaticUtils._activity;

    public VolumeBooster(ExoPlayer1 player) {
        _player = player;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (booster != null) {
            booster.setEnabled(enabled);
        }
    }

    public final boolean getEnabled() {
        return enabled;
    }

    public void initLoudnessEnhancer() {
        if (RadioApplication.audioSessionId >= 0 && enabled) {
            try {
                // Releases any earlier effect first, so at most one enhancer per instance holds
                // the session.
                if (booster != null) {
                    booster.release();
                    booster = null;
                    isInit = false;
                }
                booster = new LoudnessEnhancer(RadioApplication.audioSessionId);
                booster.setTargetGain(RadioApplication.volumeBoosterGain);
                booster.setEnabled(enabled);

                isInit = true;
            } catch (Exception e) {
                if (messageAboutDisablingVolumeBoosterFlg) {
                    // onFinish runs after about 250 ms; the 50 ms ticks do nothing.
                    new CountDownTimer(250, 50) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            setEnabled(false);
                            _activity.setCheckedVolumeBoosterCheckBox(false, false);

                            _activity.showDisableVolumeBoosterCustomDialog(true);
                        }
                    }.start();
                } else {
                    new CountDownTimer(250, 50) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            setEnabled(false);
                            _activity.setCheckedVolumeBoosterCheckBox(false, false);
                        }
                    }.start();
                }
            }
        }
    }

    public void setGain(int gain) {
        // No-op while no booster is attached.
        if (isInit) {
            booster.setTargetGain(gain);
        }
    }

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {
        RadioApplication.audioSessionId = audioSessionId;

        // The first call lets initLoudnessEnhancer see the current preference in its enabled
        // check; the second applies it again to whatever booster now exists.
        setEnabled(RadioApplication.volumeBoosterFlg);
        initLoudnessEnhancer();
        setEnabled(RadioApplication.volumeBoosterFlg);
    }

    public boolean checkLoudnessEnhancerAvailability(boolean showCustomDialogFlg) {
        AudioEffect.Descriptor[] deviceEffects = AudioEffect.queryEffects();
        boolean isAvailable = false;

        for (AudioEffect.Descriptor effect : deviceEffects) {
            if (effect.type.equals(AudioEffect.EFFECT_TYPE_LOUDNESS_ENHANCER)) {
                isAvailable = true;
            }
        }

        // With the flag set, a found effect marks boosting as allowed in RadioApplication.
        // Otherwise boosting is turned off, and a later creation failure will show the disabling
        // dialog.
        if (showCustomDialogFlg) {
            if (isAvailable) {
                RadioApplication.enableVolumeBoosterFlg = true;
            } else {
                messageAboutDisablingVolumeBoosterFlg = true;
                setEnabled(false);
            }
        }

        return isAvailable;
    }
}
