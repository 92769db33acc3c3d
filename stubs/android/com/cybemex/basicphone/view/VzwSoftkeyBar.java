/*
 * Stand-in for the softkey bar library of Galmerio/Verizon basic phones (com.cybemex.basicphone):
 * it exists only on those devices.
 */
package com.cybemex.basicphone.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Window;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A plain working softkey bar. One bar per window keeps, per button, its listener,
 * text, readout text and drawable, and the bar's look and shown/hidden state; nothing is drawn.
 * Host hooks, not device API: pressSoftkey(button) stands for the user pressing a softkey, and
 * deviceAbsent makes getInstance throw as it does on a phone without the bar. Like the device's
 * view, a bar is meant to be used from the UI thread.
 */
public class VzwSoftkeyBar {

    /**
     * Positions for the int button parameter; values outside 0 to 2 have no meaning defined here.
     */
    public static final int LEFT = 0;
    public static final int CENTER = 1;
    public static final int RIGHT = 2;

    /**
     * Host hook: when true, getInstance throws RuntimeException, as on a device without a softkey
     * bar.
     */
    public static volatile boolean deviceAbsent = false;

    private static final int BUTTONS = 3;
    private static final int MAX_TEXT_LENGTH = 12;
    private static final Map<Window, VzwSoftkeyBar> bars = new WeakHashMap<>();

    private final SoftKeyListener[] listeners = new SoftKeyListener[BUTTONS];
    private final String[] texts = {"", "", ""};
    private final String[] readoutTexts = {"", "", ""};
    private final int[] drawables = new int[BUTTONS];
    private boolean shown = true;
    private int textColor;
    private Typeface textFont;
    private int textSize;
    private int backgroundResource;
    private Drawable backgroundDrawable;
    private int backgroundColor;

    public static interface SoftKeyListener {
        /**
         * No arguments are passed, so the button that fired is known only from the listener it was
         * registered for.
         */
        void onSoftKeyClicked();
    }

    public static VzwSoftkeyBar getInstance(Window w){ 
        if (deviceAbsent) {
            throw new RuntimeException("No softkey bar on this device");
        }
        synchronized (bars) {
            VzwSoftkeyBar bar = bars.get(w);
            if (bar == null) {
                bar = new VzwSoftkeyBar();
                bars.put(w, bar);
            }
            return bar;
        }
    }

    public static VzwSoftkeyBar getInstance(Activity a){
        return getInstance(a.getWindow());
    }

    public void setSoftkeyListener(int button, SoftKeyListener listener){
        listeners[checkButton(button)] = listener;
    }

    /**
     * Host hook: the user presses the softkey; its listener, if any, runs on the caller's thread.
     */
    public void pressSoftkey(int button){
        SoftKeyListener listener = listeners[checkButton(button)];
        if (listener != null) {
            listener.onSoftKeyClicked();
        }
    }

    /**
     * The text is also the button's readout text.
     */
    public void setSoftkeyText(int button, String text){
        setSoftkeyText(button, text, text);
    }

    public void setSoftkeyText(int button, String text, String readOutText){
        checkButton(button);
        texts[button] = text;
        readoutTexts[button] = readOutText;
        drawables[button] = 0;
    }
    
    public String getSoftkeyText(int button){
        return texts[checkButton(button)];
    }
    
    /**
     * The readout texts of the left, center and right buttons, empty ones left out, joined with
     * ", ".
     */
    public String getSoftkeyReadoutText(){
        StringBuilder readout = new StringBuilder();
        for (String text : readoutTexts) {
            if (text != null && !text.isEmpty()) {
                if (readout.length() > 0) {
                    readout.append(", ");
                }
                readout.append(text);
            }
        }
        return readout.toString();
    }

    /**
     * Shows the drawable res on the button; text is its text and readout text.
     */
    public void setSoftkeyDrawable(int button, int res, String text){
        checkButton(button);
        drawables[button] = res;
        texts[button] = text;
        readoutTexts[button] = text;
    }

    public void setTextColor(int color){
        textColor = color;
    }

    public void setTextFont(Typeface font){
        textFont = font;
    }

    public void setTextSize(int size){
        textSize = size;
    }

    /**
     * set the softkey bar visible
     * 
     */
    public void showSoftkey(){
        shown = true;
    }

    /**
     * hide the softkey bar
     * 
     */
    public void hideSoftkey(){
        shown = false;
    }
    
    /**
     * return the max length of the softkey text
     * 
     */
    public int getMaxTextLength(){
        return MAX_TEXT_LENGTH;
    }
    
    /**
     * set the background of the softkey bar to the res from a resource
     * 
     */
    public void setBackgroundResource(int res){
        backgroundResource = res;
        backgroundDrawable = null;
    }
    
    /**
     * set the background of the softkey bar to the drawable
     * 
     */
    public void setBackgroundDrawable(Drawable drawable){
        backgroundDrawable = drawable;
        backgroundResource = 0;
    }

    /**
     * set the background of the softkey bar to the color
     * 
     */
    public void setBackgroundColor(int color){
        backgroundColor = color;
        backgroundResource = 0;
        backgroundDrawable = null;
    }

    private static int checkButton(int button) {
        if (button < LEFT || button > RIGHT) {
            throw new IllegalArgumentException("No softkey " + button);
        }
        return button;
    }
}
