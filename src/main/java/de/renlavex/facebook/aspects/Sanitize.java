/*
 * Marks a String field for SanitizeAspect; length caps the kept UTF-16 chars, and fail chooses
 * rejecting over truncating.
 */
package de.renlavex.facebook.aspects;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Sanitize
{
  int length() default 255;
  boolean fail() default false;
}
