package com.ralnoro.svcs.notifications.i18n;

import com.ralnoro.text.Message;
import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Messages of the notification services, from the "Resources" bundle of this package.
 */
public final class RB extends RBBase
{
  /**
   * One shared instance, created when the class loads, backs all the static lookups.
   */
  private static RB rb = new RB();

  public RB()
  {
    super("Resources");
  }

  public static String getString(String key)
  {
    return rb._getStringResource(key);
  }

  public static String getString(String key, Locale locale)
  {
    return rb._getStringResource(key, locale);
  }

  /**
   * Formats the pattern under key with the arguments. A key the bundle does not hold is taken as
   * the pattern itself (a subject prefix setting such as "[Alert] {0}").
   */
  public static String formatString(String key, Locale locale, Object... args)
  {
    String pattern;
    try
    {
      pattern = rb._getStringResource(key, locale);
    }
    catch (MissingResourceException e)
    {
      // Only a missing key falls back to the key itself. Any other exception from the lookup still
      // propagates.
      pattern = key;
    }
    return Message.format(pattern, args);
  }
}
