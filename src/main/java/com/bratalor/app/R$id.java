/*
 * Holds Android resource identifiers for five views, all sharing the w_ prefix.
 */
package com.bratalor.app;

public abstract class R$id {
	public static int w_appts = 0x7f080202;
	public static int w_count = 0x7f080203;
	public static int w_label = 0x7f080204;
	public static int w_next = 0x7f080205;
	public static int w_root = 0x7f080206;
}
