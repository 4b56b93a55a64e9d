/*
 * Touch action codes passed to nativeTouchInput as inputAction.
 */
package com.seltedor.opengles.GL20;

public final class SeltedorTypes
{
	public static final int TOUCH_INPUT_ACTION_RELEASE = 0;
	public static final int TOUCH_INPUT_ACTION_PRESS = 1;
	public static final int TOUCH_INPUT_ACTION_MOVE = 2;
}
