/*
 * GraphMethodException subtype that GraphApiException.create returns for error code 100.
 */
package de.renlavex.facebook.exceptions;

public class
	UnsupportedGetRequestException
 extends GraphMethodException
{
  protected UnsupportedGetRequestException(FacebookErrorMessage error)
  {
	super(error);
  }
}
