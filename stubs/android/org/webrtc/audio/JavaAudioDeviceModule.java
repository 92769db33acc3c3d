/*
 * Stand-in for the native WebRTC library (org.webrtc): no JVM build exists; the Java audio device
 * module. No sound is played or recorded: the module keeps its settings and its speaker mute
 * state, which a host (test) reads with isSpeakerMuted().
 */
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private AudioAttributes audioAttributes;
        private int sampleRate = 48_000;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setAudioAttributes(AudioAttributes audioAttributes) {
            this.audioAttributes = audioAttributes;
            return this;
        }

        public Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(context, audioAttributes, sampleRate);
        }
    }

    final Context context;
    final AudioAttributes audioAttributes;
    final int sampleRate;
    private volatile boolean speakerMuted;
    private volatile boolean released;

    private JavaAudioDeviceModule(Context context, AudioAttributes audioAttributes, int sampleRate) {
        this.context = context;
        this.audioAttributes = audioAttributes;
        this.sampleRate = sampleRate;
    }

    @Override
    public void setSpeakerMute(boolean mute) {
        if (!released) {
            speakerMuted = mute;
        }
    }

    @Override
    public void release() {
        released = true;
    }

    /**
     * Host hook, not library API: whether the speaker is muted now (last setSpeakerMute before
     * release; false until first muted).
     */
    public boolean isSpeakerMuted() {
        return speakerMuted;
    }
}
