/*
 * Checks that SpecialNameChars round-trips a name. Colon, brackets, asterisk, percent and bar
 * become %XX escapes, while backslash and slashes are kept, and decode leaves a bare percent sign
 * alone.
 */
package com.ralnoro.contentserver.commons;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpecialNameCharsTest {

    @Test
    public void escapesWhatANodeNameMayNotHoldAndKeepsPaths() {
        String name = "DOMAIN\\user: [draft] *50%|";
        String encoded = SpecialNameChars.encode(name);
        assertEquals("DOMAIN\\user%3A %5Bdraft%5D %2A50%25%7C", encoded);
        assertEquals(name, SpecialNameChars.decode(encoded));
        assertEquals("/sasdav/Users/a%3Ab", SpecialNameChars.encode("/sasdav/Users/a:b"));
        // a percent sign not followed by two hex digits is kept
        assertEquals("100%", SpecialNameChars.decode("100%"));
    }
}
