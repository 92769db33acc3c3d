/*
 * Stand-in for the native WebRTC library (org.webrtc): no JVM build exists; the audio device
 * interface with the members the SDK calls. JavaAudioDeviceModule implements it.
 */
package org.webrtc.audio;

public interface AudioDeviceModule {
    void setSpeakerMute(boolean mute);

    void release();
}
