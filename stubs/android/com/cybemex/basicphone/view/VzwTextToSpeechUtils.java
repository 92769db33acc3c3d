/*
 * Stand-in for the TTS utility library of Galmerio/Verizon basic phones (com.cybemex.basicphone):
 * it exists only on those devices.
 */
package com.cybemex.basicphone.view;

/**
 * Vzw TTS utility. requestSpeech() asks the registered listener to
 * speak the whole screen.
 */
public class VzwTextToSpeechUtils {

    private static volatile SpeechRequestListener speechRequestListener;

    public static interface SpeechRequestListener {
        void onRequestTotalSpeech();
    }

    /**
     * Without a listener a speech request does nothing.
     */
    public static void requestSpeech() {
        SpeechRequestListener listener = speechRequestListener;
        if (listener != null) {
            listener.onRequestTotalSpeech();
        }
    }

    public static void setSpeechRequestListener(SpeechRequestListener listener) {
        speechRequestListener = listener;
    }
}
