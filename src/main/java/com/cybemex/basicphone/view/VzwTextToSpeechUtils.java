package com.cybemex.basicphone.view;

/**
 * Vzw TTS utility stub.
 */
public class VzwTextToSpeechUtils {

    public static interface SpeechRequestListener {
        void onRequestTotalSpeech();
    }

    /**
     * Both methods throw RuntimeException when called; only the listener interface is usable as
     * written.
     */
    public static void requestSpeech() {
        throw new RuntimeException("stub");
    }

    public static void setSpeechRequestListener(SpeechRequestListener listener) {
        throw new RuntimeException("stub");
    }
}
