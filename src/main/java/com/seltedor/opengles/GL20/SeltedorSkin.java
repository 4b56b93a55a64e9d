/*
 * A plain holder for a skin's name and its size in pixels.
 */
package com.seltedor.opengles.GL20;

public class SeltedorSkin
{
	public String name;
	public int height, width;
}
