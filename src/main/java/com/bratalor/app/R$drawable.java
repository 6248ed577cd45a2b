/*
 * Holds the Android resource identifier for the ic_mark drawable image.
 */
package com.bratalor.app;

public abstract class R$drawable {
	public static int ic_mark = 0x7f070095;
}
