/*
 * Stand-in for the native WebRTC library (org.webrtc): no JVM build exists; this is the
 * callback interface of offer/answer creation and description setting, with the members the SDK
 * calls. PeerConnection calls it on its factory's signaling thread.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
