/*
 * Holds the Android resource identifier for the layout named widget.
 */
package com.bratalor.app;

public abstract class R$layout {
	public static int widget = 0x7f0b006d;
}
