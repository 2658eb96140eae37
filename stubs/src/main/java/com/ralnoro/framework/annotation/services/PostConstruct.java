/*
 * Stand-in for the platform framework's annotation that marks a bean's start method. A plain
 * annotation: the Spring context names it as the init annotation of an
 * InitDestroyAnnotationBeanPostProcessor, which calls the method once the bean is set up.
 */
package com.ralnoro.framework.annotation.services;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PostConstruct
{
}
