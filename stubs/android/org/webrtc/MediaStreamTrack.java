/*
 * Stand-in for the native WebRTC library (org.webrtc): no JVM build exists; a media track whose enabled
 * flag is kept (enabled by default, as in the library) and can be read back with enabled().
 */
package org.webrtc;

public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO }

    final String id;
    private boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public synchronized boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public synchronized boolean enabled() {
        return enabled;
    }
}
