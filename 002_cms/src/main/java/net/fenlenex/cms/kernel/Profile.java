/*
 * Per-user interface preferences: locale, skin and which editor kind to use, plus layer position
 * constants that this class itself never reads.
 */
package net.fenlenex.cms.kernel;

import java.util.Locale;

public class Profile {
	
	// define constants of WYSIWYG editor specifications
	public static final int APPLET = 0;
	public static final int JS = 1;
	
	// Constants for controlling and arranging left, top, right and bottom layers
	public final static int LEFT_TOP_LAYER_POSITION = 0x00000000;
	public final static int RIGHT_TOP_LAYER_POSITION = 0x00000001;
	public final static int LEFT_BOTTOM_LAYER_POSITION = 0x00000002;
	public final static int RIGHT_BOTTOM_LAYER_POSITION = 0x00000003;
	public final static int CENTER_LAYER_POSITION = 0x00000004;
	
	/**
	 * The locale and the skin stay null until they are set.
	 */
	private Locale locale;
	private String skin;
	/**
	 * Defaults to APPLET (0); setEditor accepts any int, not only APPLET or JS.
	 */
	private int editor = APPLET;

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public String getSkin() {
		return skin;
	}

	public void setSkin(String skin) {
		this.skin = skin;
	}

	public int getEditor() {
		return editor;
	}

	public void setEditor(int editor) {
		this.editor = editor;
	}
}
