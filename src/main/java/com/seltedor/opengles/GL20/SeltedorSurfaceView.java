package com.seltedor.opengles.GL20;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewTreeObserver;

/**
 * GL view that owns the renderer, forwards touches to the GL thread and shifts the viewport so a
 * focused text IO stays above the soft keyboard.
 */
public class SeltedorSurfaceView extends GLSurfaceView implements ViewTreeObserver.OnGlobalLayoutListener
{
	private static String TAG = "SeltedorSurfaceView";
	public SeltedorRenderer seltedorRenderer;
	public SurfaceHolder seltedorHolder = getHolder();
	public SeltedorDebugLogger log = new SeltedorDebugLogger();

	public SeltedorSurfaceView(Context context, int w, int h) 
	{
		super(context);
        log.debug(TAG, "SeltedorSurfaceView created with initial window (" + w + ", " + h + ")");
        
    	seltedorRenderer = new SeltedorRenderer(getHolder());
    	
    	setDebugFlags(DEBUG_LOG_GL_CALLS);
    	// GLSurfaceView needs the EGL version and config chooser before setRenderer; false
    	// requests no depth buffer.
    	setEGLContextClientVersion(2);
    	
    	setEGLConfigChooser(false);
	        
        // Set before setRenderer so the handler exists before the first onSurfaceChanged. The
        // Handler binds to the constructing thread's looper, so setFixedSize runs there.
        seltedorRenderer.setUIHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    seltedorHolder.setFixedSize(msg.arg1, msg.arg2);
                    Log.d ("SeltedorSurfaceView", "handleMessage (" + msg.arg1 + ", " + msg.arg2 + ")");
                    // Refreshes the hit rect that the renderer divides touch coordinates by.
                    pushHitRect();
                }
            }
        });
        		
        setRenderer(seltedorRenderer);
        
        SeltedorNativeLib.setSurfaceView(this);
        
        // Ask for a qwerty keyboard setting.  The possible settings are:
        //
        //      QWERTY: The device has a QWERTY keyboard.
        //      NOKEYS: The device does not have a hard keyboard.
        //      UNDEFINED
        //      ITUTWELVEKEY: The device has the 12-key layout keypad
        //
        SeltedorNativeLib.setDeviceQwertyKeyboardAvailable(this.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY);

        // Must follow setRenderer, which starts the GL thread this setting is passed to.
        setRenderMode(SeltedorConfiguration.renderMode);
	    
        getViewTreeObserver().addOnGlobalLayoutListener(this);
	}	
	
	public void pushHitRect() 
	{
		Rect myHitRect = new Rect();
    	getHitRect (myHitRect);
    	seltedorRenderer.setHitRect(myHitRect);    		
	}
	
	@Override
    public void onPause() 
    {
        // After the GL thread pauses, hide the keyboard, pause the engine and restore the original
        // holder size so the next onSurfaceChanged starts from it.
        super.onPause();
        
        // If the soft keyboard is visible, hide it...
        if (SeltedorNativeLib.isSoftKeyboardVisible()) { SeltedorNativeLib.hideKeyboard(); }
        
        // Pause the Seltedor engine
        SeltedorNativeLib.nativePause(); 
        
        
        // Reset to the last (min) underlying hardware surface (holder) size
        seltedorHolder.setFixedSize(seltedorRenderer.mOriginalSurfaceSizeX, seltedorRenderer.mOriginalSurfaceSizeY);
    }
	
    @Override
    public void onResume() 
    {
        super.onResume();
    }

    @Override
	public boolean onTouchEvent(final MotionEvent ev) 
	{
    	// The raw action is not masked, so pointer and cancel actions return false and are not
    	// forwarded.
    	final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();
        boolean retVal = true;
        
        if (MotionEvent.ACTION_DOWN == action) {
        	handleInput(SeltedorTypes.TOUCH_INPUT_ACTION_PRESS, x, y);
        } else if (MotionEvent.ACTION_UP == action) {
        	handleInput(SeltedorTypes.TOUCH_INPUT_ACTION_RELEASE, x, y);
        } else if (MotionEvent.ACTION_MOVE == action) {
        	handleInput(SeltedorTypes.TOUCH_INPUT_ACTION_MOVE, x, y);
        } else {
        	retVal = false;
        }
        
		return retVal;
	}
    
	/**
	 * Queued so the renderer's native call runs on the GL thread; x and y are view pixels.
	 */
	public void handleInput(final int action, final float x, final float y) 
	{
		// Queue events on the GL thread
		queueEvent(new Runnable(){
			public void run() {
				seltedorRenderer.handleInput(action, x, y);
			}});
	}
	    
    @Override
    public void onGlobalLayout() 
    {
    	// If the soft keyboard is visible, track the appropriate space available as the keyboard
    	// appears on the screen and disappears from the screen.
    	if (SeltedorNativeLib.isSoftKeyboardVisible()) {
    		final Rect visibleWindow = new Rect();
    		final int viewHeight = getHeight();
    		
    		// Get the current text IO extent (holder size)...
    		Rect modelTextIoExtent = SeltedorNativeLib.getModelTextIoExtent();
    		Rect holderTextIoExtent = seltedorRenderer.convertModelCoordToHolderCoord(modelTextIoExtent);
    		if (modelTextIoExtent == null) {
    			log.debug(TAG, "Unexpected NULL value for modelTextIoExtent.  Skipping viewport shifting...");
    		} else {
    	    	getWindowVisibleDisplayFrame (visibleWindow);
    	    	final int visibleWindowHeight = Math.abs(visibleWindow.height());
    	    	// Example at scale 0.8696 and offset 1.5: a keyboard of 900 over a text top of 600
    	    	// gives a shift of 1+300+5=306 holder pixels, which becomes 350 model pixels.
    	    	final int keyboardHeight = viewHeight - visibleWindowHeight;
    	    	if (keyboardHeight > holderTextIoExtent.top) {
        	    	final Point pixelPad = seltedorRenderer.convertModelCoordToHolderCoord(new Point (0, 5));
        	    	int shiftAmount = (int) seltedorRenderer.mViewportOffsetY + (keyboardHeight - holderTextIoExtent.top) + pixelPad.y;
        	    	// Converted back to model pixels because updateViewportOffset passes values
        	    	// straight to the engine.
        	    	final Point viewportShiftNeeded = seltedorRenderer.convertHolderCoordToModelCoord(new Point(0, shiftAmount));
        	 
            		// Queue events on the GL thread
            		queueEvent(new Runnable(){
            			public void run() {
            		        seltedorRenderer.updateViewportOffset((int) seltedorRenderer.mViewportOffsetX, viewportShiftNeeded.y);
            			}});
    	    	}
    		}
    	}
    }
}
