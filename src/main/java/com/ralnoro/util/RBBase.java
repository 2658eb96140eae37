package com.ralnoro.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Base of the per-package RB classes: looks keys up in the bundle that lies
 * beside the subclass (its package plus the bundle name given to the constructor).
 */
public abstract class RBBase
{
  private final String bundleName;

  protected RBBase(String bundleName)
  {
    // Uses the package of the runtime subclass, not of RBBase: bundle "Messages" in a subclass in
    // package a.b gives "a.b.Messages".
    this.bundleName = getClass().getPackage().getName() + "." + bundleName;
  }

  protected String _getStringResource(String key)
  {
    return _getResources().getString(key);
  }

  protected String _getStringResource(String key, Locale locale)
  {
    return _getResources(locale).getString(key);
  }

  protected ResourceBundle _getResources()
  {
    return _getResources(Locale.getDefault());
  }

  protected ResourceBundle _getResources(Locale locale)
  {
    // Loaded with the subclass's class loader, and a null locale means the default locale. A
    // missing key throws MissingResourceException.
    return ResourceBundle.getBundle(bundleName, locale == null ? Locale.getDefault() : locale, getClass().getClassLoader());
  }
}
