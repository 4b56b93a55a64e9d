/*
 * Bridges the native graphics engine and the Android view through static state: the surface view,
 * the text field extent in model pixels, whether a hardware QWERTY keyboard exists, and whether
 * the soft keyboard is shown. The private methods are entry points for the native side to show or
 * hide the keyboard and request a render. Each of them only logs until setSurfaceView has stored a
 * view. The native library loads when the class is first initialized, before any native method can
 * be called.
 */
package com.seltedor.opengles.GL20;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

public class SeltedorNativeLib 
{
	private static SeltedorSurfaceView mSeltedorSurfaceView;
	private static Rect mModelCurrentTextIoExtent;
	/**
	 * toggleSoftInput flips the keyboard rather than setting it, so this flag keeps a second show
	 * or hide from toggling it back.
	 */
	private static boolean mKeyboardVisible = false;
	private static boolean mQwertyKeyboardAvailable = false;
	
    static 
    {
        // Runs once on class initialization; if the library cannot be found, UnsatisfiedLinkError
        // is thrown and no native method here can be used.
        System.loadLibrary("altiagraphics");
    }
    
    /**
     * The SeltedorSurfaceView constructor calls this; until then every keyboard and render
     * callback does nothing but log.
     */
    public static void setSurfaceView(SeltedorSurfaceView mSeltedorSurfaceViewToSet) { mSeltedorSurfaceView = mSeltedorSurfaceViewToSet; }
    
    public static void setDeviceQwertyKeyboardAvailable(boolean qwertyKeyboardAvailable) { mQwertyKeyboardAvailable = qwertyKeyboardAvailable; }
    
    public static boolean isSoftKeyboardVisible() { return mKeyboardVisible; }
    /**
     * Unlike hideKeyboardFromNative, this defocuses the engine's text fields even when the
     * keyboard was not shown, and it leaves the viewport offset unchanged.
     */
    public static void hideKeyboard()
    {
        if (mSeltedorSurfaceView == null) { Log.d("SeltedorNativeLib", "hideKeyboard: no context set"); } else {
            // Hide not show...
            if (mKeyboardVisible) {
                InputMethodManager imm = (InputMethodManager) mSeltedorSurfaceView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, 0);
                mKeyboardVisible = false;
            }
            nativeDefocusTextios();
        }
	}
	public static Rect getModelTextIoExtent() {
        // Returns null before any showKeyboardFromNative has stored an extent, so callers must
        // check for null.
        if (mSeltedorSurfaceView == null) { Log.d("SeltedorNativeLib", "getModelTextIoExtent: no context set"); return null; } else { return mModelCurrentTextIoExtent; }
	}
	
	// Methods called from Seltedor native or JNI C/C++ methods to get services from the framework...
	private static void showKeyboardFromNative(int textIoX0, int textIoY0, int textIoX1, int textIoY1) 
	{
        if (mSeltedorSurfaceView == null) {
            Log.d("SeltedorNativeLib","showKeyboardFromNative: no context set");
        } else {
            // Do not display virtual keyboard if device is equipped with a physical QWERTY keyboard...
            if (mQwertyKeyboardAvailable) {
                Log.d("SeltedorNativeLib","showKeyboardFromNative: device has physical keyboard, no need for virtual keyboard");
            } else {
                // Stored before the visibility check, so a new request while the keyboard is shown
                // still updates the extent that onGlobalLayout uses.
                mModelCurrentTextIoExtent = new Rect(textIoX0, textIoY0, textIoX1, textIoY1);

                // Show not hide...
                if (!mKeyboardVisible) {
                    InputMethodManager imm = (InputMethodManager)  mSeltedorSurfaceView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    mKeyboardVisible = true;		
                }
            }
        }
	}

	private static void hideKeyboardFromNative() 
	{
        Log.d("SeltedorNativeLib","hideKeyboardFromNative");
        if (mSeltedorSurfaceView == null) {
			Log.d("SeltedorNativeLib","hideKeyboardFromNative: no context set");
        } else {
            // Hide not show...
            if (mKeyboardVisible) {
                InputMethodManager imm = (InputMethodManager)  mSeltedorSurfaceView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, 0);
                mKeyboardVisible = false;

                // Queued rather than called directly because the restore calls native code, which
                // runs on the GL thread.
                mSeltedorSurfaceView.queueEvent(new Runnable(){
                    public void run() {
                        mSeltedorSurfaceView.seltedorRenderer.restoreOriginalViewportOffset();
                    }});
            }
        }
	}
	
	// Request a screen render...
	private static void renderRequestFromNative() 
	{
        if (mSeltedorSurfaceView == null) {
			Log.d("SeltedorNativeLib","renderRequestFromNative: no surface view set");
        } else {
            // Needed when the render mode is RENDERMODE_WHEN_DIRTY; in continuous mode, frames are
            // drawn anyway.
            mSeltedorSurfaceView.requestRender();
        }
	}

	// Native functions implemented in the Seltedor library....
	
    public static native void nativeInit(int pollingPeriod, int skinFlag);
    public static native void nativeInitDisplayExtents(int x, int y);
    public static native void nativeInitViewportOffset(int x, int y);
    public static native void nativeAdjustViewportOffset(int x, int y);
    public static native void nativeRender();	// called from renderer onDrawFrame
    public static native void nativePause();	// called from SeltedorSurfaceView onPause
    /**
     * inputAction is one of the SeltedorTypes touch constants, and the coordinates are model
     * pixels already clamped by SeltedorRenderer.handleInput.
     */
    public static native void nativeTouchInput(int inputAction, int modelTouchX, int modelTouchY);
    public static native void nativeKeyboardInput(int key);
    public static native void nativeCache(int flag);
    public static native void nativeDefocusTextios();
    
    public static native void nativeSetSkin(String skinName);
}
