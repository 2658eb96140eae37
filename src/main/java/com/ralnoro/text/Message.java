package com.ralnoro.text;

import java.text.MessageFormat;

/**
 * Fills the {0}, {1}, ... places of a message pattern taken from a resource bundle.
 */
public final class Message
{
  private Message()
  {
  }

  public static String format(String pattern, Object... arguments)
  {
    // MessageFormat rules apply: a single quote starts quoted text, so a literal quote must be
    // doubled.
    return MessageFormat.format(pattern, arguments);
  }
}
