package com.ralnoro.contentserver.commons;

/**
 * Escapes the characters that a JCR name may not hold (and the escape character itself) as
 * <code>%XX</code>, so user and folder names can be stored as node names. Path separators are
 * kept, so whole paths may be encoded.
 */
public class SpecialNameChars {
    /**
     * '%' is in the list so that a literal percent sign is escaped too, and decode can tell it
     * apart from an escape.
     */
    private static final String SPECIAL = "%:[]*|";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String encode(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (SPECIAL.indexOf(c) >= 0) {
                // Writes two upper-case hex digits of the char code, so ':' becomes "%3A" and '%'
                // becomes "%25". Every listed char is below 0x80, so c >> 4 always indexes inside
                // HEX.
                buf.append('%').append(HEX[c >> 4]).append(HEX[c & 0xF]);
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    public static String decode(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Any %XX is decoded, not only the listed chars. A '%' without two hex digits after it
            // is kept as it is.
            if (c == '%' && i + 2 < name.length()
                    && Character.digit(name.charAt(i + 1), 16) >= 0
                    && Character.digit(name.charAt(i + 2), 16) >= 0) {
                buf.append((char) Integer.parseInt(name.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }
}
