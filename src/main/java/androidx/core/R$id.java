/*
 * Holds integer view-ID values for the androidx.core package as public static fields of an
 * abstract class, which cannot be instantiated directly, so they are read through the class. The
 * fields are not final, so each is a mutable static int rather than a compile-time constant and
 * cannot appear as a switch case label.
 */
package androidx.core;

public abstract class R$id {

	public static int accessibility_action_clickable_span = 0x7f080010;

	/**
	 * Numbered custom-action IDs follow the string order of their names, not numeric order: _10
	 * through _19 sit right after _1, and _2 comes after _19. Adding an index to the _0 value
	 * therefore gives the wrong field. For example, 0x7f080011 + 2 = 0x7f080013, which is _10, not
	 * _2 (0x7f08001d).
	 */
	public static int accessibility_custom_action_0 = 0x7f080011;

	public static int accessibility_custom_action_1 = 0x7f080012;

	public static int accessibility_custom_action_10 = 0x7f080013;

	public static int accessibility_custom_action_11 = 0x7f080014;

	public static int accessibility_custom_action_12 = 0x7f080015;

	public static int accessibility_custom_action_13 = 0x7f080016;

	public static int accessibility_custom_action_14 = 0x7f080017;

	public static int accessibility_custom_action_15 = 0x7f080018;

	public static int accessibility_custom_action_16 = 0x7f080019;

	public static int accessibility_custom_action_17 = 0x7f08001a;

	public static int accessibility_custom_action_18 = 0x7f08001b;

	public static int accessibility_custom_action_19 = 0x7f08001c;

	public static int accessibility_custom_action_2 = 0x7f08001d;

	public static int accessibility_custom_action_20 = 0x7f08001e;

	public static int accessibility_custom_action_21 = 0x7f08001f;

	public static int accessibility_custom_action_22 = 0x7f080020;

	public static int accessibility_custom_action_23 = 0x7f080021;

	public static int accessibility_custom_action_24 = 0x7f080022;

	public static int accessibility_custom_action_25 = 0x7f080023;

	public static int accessibility_custom_action_26 = 0x7f080024;

	public static int accessibility_custom_action_27 = 0x7f080025;

	public static int accessibility_custom_action_28 = 0x7f080026;

	public static int accessibility_custom_action_29 = 0x7f080027;

	public static int accessibility_custom_action_3 = 0x7f080028;

	public static int accessibility_custom_action_30 = 0x7f080029;

	public static int accessibility_custom_action_31 = 0x7f08002a;

	public static int accessibility_custom_action_4 = 0x7f08002b;

	public static int accessibility_custom_action_5 = 0x7f08002c;

	public static int accessibility_custom_action_6 = 0x7f08002d;

	public static int accessibility_custom_action_7 = 0x7f08002e;

	public static int accessibility_custom_action_8 = 0x7f08002f;

	public static int accessibility_custom_action_9 = 0x7f080030;

	/**
	 * The tag IDs are not contiguous. Values jump from 0x7f0801c2 to 0x7f0801c6 and from
	 * 0x7f0801c7 to 0x7f0801cc, so stepping through them as one numeric range would hit values
	 * with no field here.
	 */
	public static int tag_accessibility_actions = 0x7f0801be;

	public static int tag_accessibility_clickable_spans = 0x7f0801bf;

	public static int tag_accessibility_heading = 0x7f0801c0;

	public static int tag_accessibility_pane_title = 0x7f0801c1;

	public static int tag_compat_insets_dispatch = 0x7f0801c2;

	public static int tag_screen_reader_focusable = 0x7f0801c6;

	public static int tag_state_description = 0x7f0801c7;

	public static int tag_window_insets_animation_callback = 0x7f0801cc;

}
