/*
 * Stand-in for the platform framework's annotation that marks a method as reading shared state;
 * AbstractAnnotationDrivenReadWriteLockAdvice holds the read lock around it.
 */
package com.ralnoro.framework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReadOperation
{
}
