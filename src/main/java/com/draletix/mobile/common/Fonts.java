/*
 * Maps each text role on the screens to an Android Typeface style int, and getTypeface turns such
 * an int into the system default typeface of that style. Many constants share a value, so two
 * roles with different names, such as LABEL and BODY, give the same typeface; a screen that needs
 * a different look must use a role whose value differs.
 */
package com.draletix.mobile.common;

import android.graphics.Typeface;

/**
 * Typefaces of the text roles the screens name. The app ships no font files, so each role is a
 * style of the system font: titles, headings, buttons and emphasis are bold, the rest regular.
 */
public class Fonts {
    /**
     * Regular roles, kept under several spellings; changing one name's value affects only the
     * callers that use that name.
     */
    public static final int BODY = Typeface.NORMAL;
    public static final int BODY_FONT = Typeface.NORMAL;
    public static final int FONT_BODY = Typeface.NORMAL;
    public static final int DEFAULT_FONT = Typeface.NORMAL;
    public static final int REGULAR_FONT = Typeface.NORMAL;
    public static final int FONT_REGULAR = Typeface.NORMAL;
    public static final int LIGHT_FONT = Typeface.NORMAL;
    public static final int DESCRIPTION_FONT = Typeface.NORMAL;
    public static final int HELP_FONT = Typeface.NORMAL;
    public static final int TIP_FONT = Typeface.NORMAL;
    public static final int INPUT_FONT = Typeface.NORMAL;
    public static final int ITEM_FONT = Typeface.NORMAL;
    public static final int INSTRUCTION = Typeface.NORMAL;
    public static final int STATUS = Typeface.NORMAL;
    public static final int LABEL = Typeface.NORMAL;
    public static final int LABEL_FONT = Typeface.NORMAL;
    public static final int FONT_LABEL = Typeface.NORMAL;
    public static final int labelFont = Typeface.NORMAL;
    public static final int enterAgeFont = Typeface.NORMAL;
    /**
     * These two roles fall outside the bold and regular groups: links are italic and accents
     * bold-italic.
     */
    public static final int LINK_FONT = Typeface.ITALIC;
    public static final int ACCENT_FONT = Typeface.BOLD_ITALIC;
    /**
     * Bold roles, again under several spellings of the same role.
     */
    public static final int EMPHASIS_FONT = Typeface.BOLD;
    public static final int FONT_BOLD = Typeface.BOLD;
    public static final int TITLE = Typeface.BOLD;
    public static final int TITLE_FONT = Typeface.BOLD;
    public static final int FONT_TITLE = Typeface.BOLD;
    public static final int titleFont = Typeface.BOLD;
    public static final int FONT_SUBTITLE = Typeface.BOLD;
    public static final int SUBTITLE_FONT = Typeface.BOLD;
    public static final int HEADING = Typeface.BOLD;
    public static final int HEADING_FONT = Typeface.BOLD;
    public static final int HEADER_FONT = Typeface.BOLD;
    public static final int HEADLINE_FONT = Typeface.BOLD;
    public static final int BUTTON = Typeface.BOLD;
    public static final int BUTTON_FONT = Typeface.BOLD;
    public static final int FONT_BUTTON = Typeface.BOLD;
    public static final int buttonFont = Typeface.BOLD;
    public static final int continueButtonFont = Typeface.BOLD;

    /**
     * role is one of the constants above.
     */
    public static Typeface getTypeface(int role) {
        // No font file is loaded and no Context is needed: the platform returns its default family
        // in the requested style.
        return Typeface.defaultFromStyle(role);
    }
}
