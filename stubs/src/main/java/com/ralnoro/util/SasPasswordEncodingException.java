/*
 * Stand-in for the platform password codec's checked exception (see SasPasswordString).
 */
package com.ralnoro.util;

public class SasPasswordEncodingException extends Exception
{
    private static final long serialVersionUID = 1L;
}
