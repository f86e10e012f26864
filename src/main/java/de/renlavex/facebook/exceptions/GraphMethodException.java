/*
 * Abstract base for method errors; UnsupportedGetRequestException, created for code 100, extends
 * it.
 */
package de.renlavex.facebook.exceptions;

public abstract class
	GraphMethodException
 extends GraphApiException
{
  GraphMethodException(FacebookErrorMessage error)
  {
    super(error);
  }
}
