package com.talrobex.dualspaceprox.util;

/**
 * Picks the comment length limit: wide (CJK) text gets the short limit.
 */
public final class TextLengthUtil {

    private TextLengthUtil() {
    }

    /** True when the text holds a Han, kana or Hangul character. */
    public static boolean needsShortLimit(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            Character.UnicodeScript script = Character.UnicodeScript.of(cp);
            if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }
}
