/*
 * Attribute holder passed to SAEditText.initialize, which copies its fields into the native
 * keyboard and into its own fields; the constants are the codes those fields take.
 */
package com.sa.isecurity.plugin;

import android.graphics.Color;

public class SAEditTextAttrSet {
	public String name = "SA-iSecurity plugin";
	public int textColor = Color.BLACK;
	public short softkbdType = SOFT_KBD_QWERTY_ALPHA_LOWER;
	public short softkbdStype = SOFT_KBD_NO_EDITTEXT;
	public short softkbdView = SOFT_KBD_NO_EDITTEXT;
	public char maskChar = '*';

	/**
	 * Handed to setAccepts as the accepted-character pattern, here one or more printable
	 * characters.
	 */
	public String accepts = "[:print:]+";
	/**
	 * Defaults of 12 and 6 characters go straight to setMaxLength and setMinLength.
	 */
	public short maxLength = 12;
	public short minLength = 6;
	public boolean kbdRandom = true;
	public boolean kbdVibrator = false;
	public boolean adjustTime = false;
	public boolean clearWhenOpenKbd = true;
	public short contentType = CONTENT_TYPE_INPUT_ANY;

	/**
	 * SAKbd working mode: WORK_MODE_FOR_DEVELOPMENT/ WORK_MODE_FOR_TEST/
	 * WORK_MODE_FOR_PRODUCT
	 */
	public static final short WORK_MODE_FOR_DEVELOPMENT = 0;
	/**
	 * TEST is 2 and PRODUCT is 1, so compare modes by name and never by numeric order.
	 */
	public static final short WORK_MODE_FOR_TEST = 2;
	public static final short WORK_MODE_FOR_PRODUCT = 1;

	/**
	 * Content type
	 */
	public static final short CONTENT_TYPE_INPUT_ANY = 0;
	/**
	 * The non-zero content codes are the single bits 1, 2 and 4.
	 */
	public static final short CONTENT_TYPE_INPUT_NUM = 1;
	public static final short CONTENT_TYPE_INPUT_LETTER = 2;
	public static final short CONTENT_TYPE_INPUT_PUNCT = 4;

	/**
	 * SAKbd type
	 */
	public static final short SOFT_KBD_QWERTY_ALPHA_LOWER = 0;
	public static final short SOFT_KBD_QWERTY_ALPHA_UPPER = 1;
	public static final short SOFT_KBD_QWERTY_SYMBOL_1 = 2;
	public static final short SOFT_KBD_QWERTY_SYMBOL_2 = 3;
	public static final short SOFT_KBD_QWERTY = SOFT_KBD_QWERTY_ALPHA_LOWER;
	public static final short SOFT_KBD_NUMBER = 1;
	public static final short SOFT_KBD_NUMBER_ONLY = 2;


	/**
	 * SAEditTextReceiver refreshes the mask on UpdateInfo only while softkbdView equals this
	 * value.
	 */
	public static final short SOFT_KBD_NO_EDITTEXT = 0;
	public static final short SOFT_KBD_WITH_EDITTEXT = 1;
}
