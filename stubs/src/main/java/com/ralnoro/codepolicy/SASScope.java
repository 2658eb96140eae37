/*
 * Stand-in for the maker's code-policy annotation (com.ralnoro.codepolicy): marks a member whose
 * scope is checked by the maker's tools; a plain annotation here.
 */
package com.ralnoro.codepolicy;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface SASScope {
}
