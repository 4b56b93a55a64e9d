package com.seltedor.keypad_viewer_combined_android_resize;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
	public static final boolean DEBUG = false;
}
