/*
 * Gives static access to string resources through one shared RB built over the bundle name
 * Resources. Two-part lookups join the class key and sub key with nothing between them, so
 * BatchDriver. and usage.txt form BatchDriver.usage.txt.
 */
package com.ralnoro.svcs.batch.rest;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

public final class RB extends RBBase
{
  private static RB rb = new RB();

  public RB()
  {
    super("Resources");
  }

  public static String getStringResource(String classKey, String subKey)
  {
    return rb._getStringResource(classKey + subKey);
  }

  public static String getStringResource(String classKey, String subKey, Locale loc)
  {
    return rb._getStringResource(classKey + subKey, loc);
  }

  public static String getStringResource(String key)
  {
    return rb._getStringResource(key);
  }

  public static String getStringResource(String key, Locale loc)
  {
    return rb._getStringResource(key, loc);
  }

  public static ResourceBundle getResources()
  {
    return rb._getResources();
  }
}
