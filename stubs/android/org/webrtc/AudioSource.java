/*
 * Stand-in for the native WebRTC library (org.webrtc): no JVM build exists; the microphone source of an
 * audio track. No audio is captured; the source keeps the constraints it was made with.
 */
package org.webrtc;

public class AudioSource {
    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    /** The library frees the native source here; nothing is held by this stand-in. */
    public void dispose() {
    }
}
