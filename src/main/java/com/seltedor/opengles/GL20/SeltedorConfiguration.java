package com.seltedor.opengles.GL20;

import android.opengl.GLSurfaceView;

import java.util.List;

/**
 * Fields of an interface are implicitly static final, so these are build-time settings.
 */
public interface SeltedorConfiguration
{
	//  This define is only used if useSkin is false
	public static int modelWidth = 1242;
	/**
	 * Overridden by the first skin's size when useSkin is true.
	 */
	public static int modelHeight = 2688;
	
	//
	//  The UPDATE_HOLDER_SIZE define selects whether the underlying hardware
	//  surface (holder) size is updated.  The options are 1 and 0.
	//
	public static int UPDATE_HOLDER_SIZE = 1;
	
	//  
    //  The "renderMode" parameter will be set to either 
	//  GLSurfaceView.RENDERMODE_CONTINUOUSLY or RENDERMODE_WHEN_DIRTY,
	//  depending on how you want to update the screen.
	//  Continuous mode is good for continuously animated graphics but 
	//  is wasteful if the screen can be updated on an as-required basis
	// 	(e.g when user input occurs).
	//
	public static int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

	// Whether a frame buffer object is used
	public static boolean useFrameBufferObject = false;
	
	// Frequency in uS to execute the polling of certain Seltedor task functions
	// (10000 is 10 milliseconds).
	public static int pollingPeriodUs = 10000;
	
	//
	//  Skin Selection Parameters
	//
	public static boolean useSkin = false;	  		// Set to true to use an Seltedor Skin.
	
    public static boolean useScaling = true;		// Used to tell engine whether to try to scale.  
	
    /**
     * With useSkin true this list needs at least one entry; only the first is read.
     */
    public static List<SeltedorSkin> skinList = SkinList.MY_PUBLIC_LIST;
}
