package com.cybemex.basicphone.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Window;

/**
 * Every method body throws RuntimeException, so any call fails at run time. Only the signatures
 * and constants are usable as written.
 */
public class VzwSoftkeyBar {

    /**
     * Positions for the int button parameter; values outside 0 to 2 have no meaning defined here.
     */
    public static final int LEFT = 0;
    public static final int CENTER = 1;
    public static final int RIGHT = 2;

    public static interface SoftKeyListener {
        /**
         * No arguments are passed, so the button that fired is known only from the listener it was
         * registered for.
         */
        void onSoftKeyClicked();
    }

    public static VzwSoftkeyBar getInstance(Window w){ 
        throw new RuntimeException("stub");
    }

    public static VzwSoftkeyBar getInstance(Activity a){
        throw new RuntimeException("stub");
    }

    public void setSoftkeyListener(int button, SoftKeyListener listener){
        throw new RuntimeException("stub");
    }

    public void setSoftkeyText(int button, String text){
        throw new RuntimeException("stub");
    }

    public void setSoftkeyText(int button, String text, String readOutText){
        throw new RuntimeException("stub");
    }
    
    public String getSoftkeyText(int button){
        throw new RuntimeException("stub");
    }
    
    public String getSoftkeyReadoutText(){
        throw new RuntimeException("stub");
    }

    public void setSoftkeyDrawable(int button, int res, String text){
        throw new RuntimeException("stub");
    }

    public void setTextColor(int color){
        throw new RuntimeException("stub");
    }

    public void setTextFont(Typeface font){
        throw new RuntimeException("stub");
    }

    public void setTextSize(int size){
        throw new RuntimeException("stub");
    }

    /**
     * set the softkey bar visible
     * 
     */
    public void showSoftkey(){
        throw new RuntimeException("stub");
    }

    /**
     * hide the softkey bar
     * 
     */
    public void hideSoftkey(){
        throw new RuntimeException("stub");
    }
    
    /**
     * return the max length of the softkey text
     * 
     */
    public int getMaxTextLength(){
        throw new RuntimeException("stub");
    }
    
    /**
     * set the background of the softkey bar to the res from a resource
     * 
     */
    public void setBackgroundResource(int res){
        throw new RuntimeException("stub");
    }
    
    /**
     * set the background of the softkey bar to the drawable
     * 
     */
    public void setBackgroundDrawable(Drawable drawable){
        throw new RuntimeException("stub");
    }

    /**
     * set the background of the softkey bar to the color
     * 
     */
    public void setBackgroundColor(int color){
        throw new RuntimeException("stub");
    }
}
