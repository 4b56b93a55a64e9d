package com.seltedor.opengles.GL20;

import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL-thread renderer that sizes the holder surface, starts the native engine once that size is in
 * effect, and maps touches from view pixels to model pixels.
 */
class SeltedorRenderer implements GLSurfaceView.Renderer 
{
	private boolean mSeltedorInitFlag = false;	
	private static String TAG = "SeltedorRenderer";
	public SeltedorDebugLogger log;

	// User input and surface (hardware buffer maintained by Android that represents the 
	// screen dimensions) and graphical model boundaries for touch cooordinate mapping...
	private SurfaceHolder seltedorHolder;	
	public Rect mParentTouchRect = new Rect();
	public float mModelPixelsX, mModelPixelsY;
	public float mSurfaceHolderPixelsX, mSurfaceHolderPixelsY;
	private float mCurrentSurfaceSizeX, mCurrentSurfaceSizeY;
	public float mViewportOffsetX, mViewportOffsetY;
	public float mOriginalViewportOffsetX, mOriginalViewportOffsetY;
	
	public int mMaxCapableWidth, mMaxCapableHeight;
	
	private float mScaleFactorX = 1.0f, mScaleFactorY = 1.0f;
	
	public int mOriginalSurfaceSizeX, mOriginalSurfaceSizeY;
	
	private boolean mFirstTimeInit;
	
	private Handler handler = null;

	public SeltedorSkin seltedorSkin;
	
	public SeltedorRenderer(SurfaceHolder holder)
	{
		seltedorHolder = holder;
	}
	
	public void setHitRect(Rect hitRect) { mParentTouchRect = hitRect; }
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{
		log = new SeltedorDebugLogger();
        log.debug(TAG, "onSurfaceCreated");
        log.debug(TAG, "scaling:  " + SeltedorConfiguration.useScaling);

        // Reset on each new GL surface so the holder size is recomputed and the engine is
        // initialised again.
        mFirstTimeInit = true;
		mSeltedorInitFlag = false;
	}

	//
	//  onSurfaceChanged():  Get the size of the Android (underlying) hardware surface.
	//                       The underlying hardware surface size is also referred 
	//                       to as the "holder" size.

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) 
	{
		boolean doSeltedorEngineInit = true;	// On both first pass and on rotation, flag the Seltedor Engine to init.
		
        log.debug(TAG, "onSurfaceChanged(width, height):  (" + w + ", " + h + ")");

		mCurrentSurfaceSizeX = w;
		mCurrentSurfaceSizeY = h;

		// First pass: record the original size, compute the holder size and post it to the UI
		// thread; init waits unless no resize is needed.
		if (mFirstTimeInit) {
			mFirstTimeInit = false;
			// Set once per surface, so a skin size from calculateFixedSize lasts to the engine init.
			mModelPixelsX = SeltedorConfiguration.modelWidth;
			mModelPixelsY = SeltedorConfiguration.modelHeight;
			// 
			// Calculate the best value to give "NativeLib.init()".
 
	        mOriginalSurfaceSizeX = w;	// Set the min underlying hardware (holder) size for restore with onPause()
	        mOriginalSurfaceSizeY = h;
			
			calculateFixedSize(gl);
			
			doSeltedorEngineInit = false;	// First time through just get the holder dimensions...

	        // Ask the UI thread to "set" the underlying hardware surface (holder) size 
			// (can cause recursive call to onSurfaceChanged() method).
			if (handler != null) {
		        // What 1 is the only code the surface view's handler acts on; sizes are truncated
		        // to int.
		        Message msg = handler.obtainMessage(1, (int) mSurfaceHolderPixelsX, (int) mSurfaceHolderPixelsY);
		        handler.sendMessage(msg);
			}

			// The holder size can be the current surface size.  
			// If so, it is time to init the Seltedor graphics engine.  If not, wait until 
			// the holder size has been udpated.
			if ((int) mSurfaceHolderPixelsX == (int) mCurrentSurfaceSizeX &&
				(int) mSurfaceHolderPixelsY == (int) mCurrentSurfaceSizeY) {
				log.debug(TAG, "Current surface will be used for drawing.  Setting flag to force Seltedor graphics engine init.");
				doSeltedorEngineInit = true;
			}
			
			log.debug(TAG, "Init (1):  Model: (" + mModelPixelsX + ", " + mModelPixelsY + ");  Window: (" + mCurrentSurfaceSizeX + ", " + mCurrentSurfaceSizeY + ");  Holder: (" + mSurfaceHolderPixelsX + ", " + mSurfaceHolderPixelsY + ");  Max Surface Size: (" + mMaxCapableWidth + ", " + mMaxCapableHeight + ")");
        }
        //
        // Return if the dimensions have not been updated yet...
        //
		if (!doSeltedorEngineInit) { return; } else {
			//
			// If here, the underlying hardware surface (holder) size has been updated...
			// Init the Seltedor graphics engine...
			//
			if (mSeltedorInitFlag) { return; }
			// Reached on any later onSurfaceChanged, whatever size it reports; mSeltedorInitFlag
			// blocks a second init until onSurfaceCreated clears it.
			log.debug(TAG, "Init (2):  Model: (" + mModelPixelsX + ", " + mModelPixelsY + ");  Window: (" + mCurrentSurfaceSizeX + ", " + mCurrentSurfaceSizeY + ");  Holder: (" + mSurfaceHolderPixelsX + ", " + mSurfaceHolderPixelsY + ");  Max Surface Size: (" + mMaxCapableWidth + ", " + mMaxCapableHeight + ")");

			// Set the (physical) model dimensions in Seltedor graphics engine...
			SeltedorNativeLib.nativeInitDisplayExtents ((int) mModelPixelsX, (int) mModelPixelsY);
			// Set the current viewport offset in Seltedor graphics engine
			SeltedorNativeLib.nativeInitViewportOffset ((int) mViewportOffsetX, (int) mViewportOffsetY);
			// Set the cache flag in Seltedor graphics engine
			SeltedorNativeLib.nativeCache(1); 
			// Set the polling period used by certain task functions in the Seltedor engine.
			// Initialize the Seltedor graphics engine
	        SeltedorNativeLib.nativeInit (SeltedorConfiguration.pollingPeriodUs, SeltedorConfiguration.useSkin ? 1 : 0); // Initialize the Seltedor engine
	        mSeltedorInitFlag = true;
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) 
	{
		// Nothing is drawn until the engine has been initialised in onSurfaceChanged.
		if (mSeltedorInitFlag) {
			SeltedorNativeLib.nativeRender(); // Render fram using Seltedor graphics engine
		}
	}

    public void setUIHandler(Handler h) {
    	handler = h;
    }

	/**
	 * Runs on the GL thread, queued by SeltedorSurfaceView, since it calls native code. Example with
	 * holder 1242x2691, model 1242x2688, hit rect 1080x2340 and offset Y 1.5: y=1170 scales to
	 * 1345.5, minus 3 is 1342.5, plus 1.5 gives 1344.
	 */
	public void handleInput(final int action, final float x, final float y) 
	{
		float modelTouchX, modelTouchY;

		//TODO:  Error check for divide by 0, etc.

		// Input from the parent's main window.  Convert input directly from pixel
		// coordinates using X and Y drawing area axes to model pixel coordinates.
		// NOTE:  No need to take into any scaling factor or drawing area translation
		// 		  performed in Java since all touch input handled in here.
		modelTouchX = x * (mSurfaceHolderPixelsX / Math.abs(mParentTouchRect.width()));
		// An empty hit rect, as before pushHitRect has run, divides by zero; the clamps pin
		// Infinity to the model edge and the int cast turns NaN into 0.
		modelTouchY = y * (mSurfaceHolderPixelsY / Math.abs(mParentTouchRect.height()));
				
		// If the underlying hardware surface (holder) is greater than the model size, translate...
		modelTouchX -= (mSurfaceHolderPixelsX - mModelPixelsX);
		// Adjust for the current viewport offset
		modelTouchX += mViewportOffsetX;
		// Make sure the input stays within bounds...
		if (modelTouchX < 0) { modelTouchX = 0; } else if (modelTouchX > mModelPixelsX) { modelTouchX = mModelPixelsX; }
		
		// If the underlying hardware surface (holder) is greater than the model size, translate...
		modelTouchY -= (mSurfaceHolderPixelsY - mModelPixelsY);
		// Adjust for the current viewport offset
		modelTouchY += mViewportOffsetY;
		// Make sure the input stays within bounds...
		if (modelTouchY < 0) { modelTouchY = 0; } else if (modelTouchY > mModelPixelsY) { modelTouchY = mModelPixelsY; }
		
		SeltedorNativeLib.nativeTouchInput(action, (int) modelTouchX, (int) modelTouchY);
	}
	
	public void updateViewportOffset(int newViewportOffsetX, int newViewportOffsetY) 
	{
        mViewportOffsetX = newViewportOffsetX;
        mViewportOffsetY = newViewportOffsetY;
        SeltedorNativeLib.nativeAdjustViewportOffset ((int) mViewportOffsetX, (int) mViewportOffsetY);
	}
	
	public void restoreOriginalViewportOffset() 
	{
        mViewportOffsetX = mOriginalViewportOffsetX;
        mViewportOffsetY = mOriginalViewportOffsetY;
        SeltedorNativeLib.nativeAdjustViewportOffset ((int) mViewportOffsetX, (int) mViewportOffsetY);
	}
	
	/**
	 * Holder = model * scale + viewport offset; the holder-to-model methods invert this. Results
	 * are truncated toward zero.
	 */
	public Rect convertModelCoordToHolderCoord(Rect rectToConvert) 
	{
		Rect retVal = new Rect(rectToConvert);
		retVal.left = (int)(retVal.left * mScaleFactorX + mViewportOffsetX);
		retVal.right = (int)(retVal.right * mScaleFactorX + mViewportOffsetX);
		retVal.top = (int)(retVal.top * mScaleFactorY + mViewportOffsetY);
		retVal.bottom = (int)(retVal.bottom * mScaleFactorY + mViewportOffsetY);
		return retVal;
	}

	public Rect convertHolderCoordToModelCoord(Rect rectToConvert) 
	{
		Rect retVal = new Rect(rectToConvert);
		retVal.left = (int)((retVal.left - mViewportOffsetX) / mScaleFactorX);
		retVal.right =	(int)((retVal.right - mViewportOffsetX) / mScaleFactorX);
		retVal.top = (int)((retVal.top - mViewportOffsetY) / mScaleFactorY);
		retVal.bottom = (int)((retVal.bottom - mViewportOffsetY) / mScaleFactorY);
		return retVal;
	}
	
	public Point convertModelCoordToHolderCoord(Point pointToConvert) 
	{
		Point retVal = new Point(pointToConvert);
		retVal.x = (int)(retVal.x * mScaleFactorX + mViewportOffsetX);
		retVal.y = (int)(retVal.y * mScaleFactorY + mViewportOffsetY);
		return retVal;
	}

	public Point convertHolderCoordToModelCoord(Point pointToConvert) 
	{
		Point retVal = new Point(pointToConvert);
		retVal.x = (int)((retVal.x - mViewportOffsetX) / mScaleFactorX);
		retVal.y = (int)((retVal.y - mViewportOffsetY) / mScaleFactorY);
		return retVal;
	}
	
	/**
	 * Sets the holder size, scale factors and centring offsets from the model and current surface
	 * size. With scaling, model 1242x2688 and surface 1080x2340: the model ratio 0.4621 exceeds
	 * 0.4615, so the holder is 1242x2691, the scale is 0.8696 on both axes and the offsets are 0
	 * and 1.5.
	 */
	private void calculateFixedSize(GL10 gl) 
	{
        // GL10.GL_MAX_RENDERBUFFER_SIZE             0x84e8 not available in Java
        
	    final IntBuffer    view_dimensions      = IntBuffer.allocate(2);
	    final IntBuffer    texture_dimensions   = IntBuffer.allocate(2);
	    
	    gl.glGetIntegerv(GL10.GL_MAX_VIEWPORT_DIMS, view_dimensions);
	    gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, texture_dimensions);
	    
	    mMaxCapableWidth	= Math.min(view_dimensions.get(0), texture_dimensions.get(0));
	    // GL_MAX_TEXTURE_SIZE yields one value, so index 0 bounds both axes.
	    mMaxCapableHeight	= Math.min(view_dimensions.get(1), texture_dimensions.get(0));
	    
        if (SeltedorConfiguration.useSkin)
        	// If skin, use best skin dimensions
        {
        	SeltedorSkin calculatedBestSkin = calculateBestSkin();
        	if (null != calculatedBestSkin)
        	{
        		mModelPixelsX 		 = calculatedBestSkin.width;
        		mModelPixelsY 		 = calculatedBestSkin.height;
        	}
        }
	    float modelAspectRatio	 = mModelPixelsX / mModelPixelsY;
	    float windowAspectRatio	 = mCurrentSurfaceSizeX / mCurrentSurfaceSizeY;
        
        if (SeltedorConfiguration.useScaling)
	    // Since we are scaling the views, the best we can do with limited underlying hardware (holder) sizes
        // is to approximate the aspect ratio of the Seltedor model placed on the Android screen by adjusting 
        // the patch (root) view dimensions accordingly (see below)...
        {
        	if (modelAspectRatio > windowAspectRatio) 		
        	{	// model is wider than reported window
        		mSurfaceHolderPixelsX = mModelPixelsX;
    	        mSurfaceHolderPixelsY = mCurrentSurfaceSizeY * (mModelPixelsX / mCurrentSurfaceSizeX);
    	        
        	} else {	        		
        		// model is taller than reported window
        		mSurfaceHolderPixelsX = mCurrentSurfaceSizeX * (mModelPixelsY / mCurrentSurfaceSizeY);
    	        mSurfaceHolderPixelsY = mModelPixelsY;
    	    }
    	    // Both factors come out equal, since one holder side matches the model and the other
    	    // keeps the surface aspect ratio.
    	    mScaleFactorX = mCurrentSurfaceSizeX / mSurfaceHolderPixelsX;
        	mScaleFactorY = mCurrentSurfaceSizeY / mSurfaceHolderPixelsY;
        	
        	// Centres the model in the holder; restoreOriginalViewportOffset returns to these
        	// values after a keyboard shift.
        	mViewportOffsetX = (mSurfaceHolderPixelsX - mModelPixelsX) / 2;
        	mViewportOffsetY = (mSurfaceHolderPixelsY - mModelPixelsY) / 2;
        	mOriginalViewportOffsetX = mViewportOffsetX;
        	mOriginalViewportOffsetY = mViewportOffsetY;

            // Clamped after the offsets are taken, so the offsets reflect the unclamped size.
            mSurfaceHolderPixelsX = Math.min(mSurfaceHolderPixelsX, mMaxCapableWidth);
            mSurfaceHolderPixelsY = Math.min(mSurfaceHolderPixelsY, mMaxCapableHeight);
		} else {
			// No Scaling, choose fixed size of view to eliminate SeltedorSurfaceView scaling...
			// TODO:  Add heuristics for choosing the fixed size...
	        float scaleFactor;
	        // Scale factors stay at 1.0 on this path, since useScaling is constant.
	        if (modelAspectRatio > windowAspectRatio)
	        {	// model is wider than reported window
	            scaleFactor = mCurrentSurfaceSizeX / mModelPixelsX;  // Scaled model width (pixels)
	        } else {
	    		// model is taller than reported window
	            scaleFactor = mCurrentSurfaceSizeY / mModelPixelsY;  // Scaled model height (pixels)
	        }
			// With the same sizes, a factor of 0.8696 gives about 1080x2337, so the offsets are
			// about -81 and -175.
			mSurfaceHolderPixelsX = mModelPixelsX * scaleFactor;
			mSurfaceHolderPixelsX = (mSurfaceHolderPixelsX > mMaxCapableWidth) ? (mModelPixelsX * (mSurfaceHolderPixelsX / mMaxCapableWidth)) : mSurfaceHolderPixelsX;
			mSurfaceHolderPixelsY = mModelPixelsY * scaleFactor;

			mSurfaceHolderPixelsY = (mSurfaceHolderPixelsY > (mMaxCapableHeight - 1)) ? (mModelPixelsY * (mSurfaceHolderPixelsY / mMaxCapableHeight)) : mSurfaceHolderPixelsY;
			
			mViewportOffsetX = (mSurfaceHolderPixelsX - mModelPixelsX) / 2;
        	mViewportOffsetY = (mSurfaceHolderPixelsY - mModelPixelsY) / 2;
        	mOriginalViewportOffsetX = mViewportOffsetX;
        	mOriginalViewportOffsetY = mViewportOffsetY;			
		}
        
        return;
    }

	/**
	 * Only the first skin is used; on an empty list get(0) throws IndexOutOfBoundsException.
	 */
	private SeltedorSkin calculateBestSkin()
	{
		return SeltedorConfiguration.skinList.get(0);	
	}
}
