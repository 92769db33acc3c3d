/*
 * Stand-in for the native WebRTC library (org.webrtc): no JVM build exists; key/value constraints handed
 * to offer creation and audio sources. No audio is processed here, so they are only kept.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
