/*
 * Stand-in for the platform's password codec. Passwords are handled here as plain text:
 * this replacement passes the text through unchanged and decodes nothing.
 */
package com.ralnoro.util;

public class SasPasswordString
{
    public static String decode(String password) throws SasPasswordEncodingException
    {
        return password;
    }

    public static char[] decodeChars(char[] password) throws SasPasswordEncodingException
    {
        return password;
    }
}
