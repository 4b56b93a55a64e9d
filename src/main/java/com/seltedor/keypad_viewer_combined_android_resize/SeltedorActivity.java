/*
 * Builds the GL surface view once the window's pixel size is known and makes it the activity's
 * whole content. It then forwards lifecycle changes and typed characters to that view. onCreate
 * must run first, because every other callback uses the view it stores.
 */
package com.seltedor.keypad_viewer_combined_android_resize;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.seltedor.opengles.GL20.SeltedorNativeLib;
import com.seltedor.opengles.GL20.SeltedorSurfaceView;

/**
 * Launcher activity: shows the GL view at the window's size, forwards pause and resume to it and
 * hands typed characters to the engine.
 */
public class SeltedorActivity extends Activity
{
	private SeltedorSurfaceView mSeltedorSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The view is sized to the default display's metrics, so on a 1080x2340 display it starts
		// at 1080 by 2340.
		mSeltedorSurfaceView = new SeltedorSurfaceView(this, metrics.widthPixels, metrics.heightPixels);
		setContentView(mSeltedorSurfaceView);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mSeltedorSurfaceView.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mSeltedorSurfaceView.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The character is final so that the queued Runnable can capture it.
		final int key = event.getUnicodeChar();
		// Keys without a Unicode character, such as Back, report 0 and keep the default handling,
		// which lets Back finish the activity.
		if (key == 0) { return super.onKeyDown(keyCode, event); }
		// Queue events on the GL thread, as the view does for touches
		mSeltedorSurfaceView.queueEvent(new Runnable(){
			public void run() {
				SeltedorNativeLib.nativeKeyboardInput(key);
			}});
		return true;
	}
}
