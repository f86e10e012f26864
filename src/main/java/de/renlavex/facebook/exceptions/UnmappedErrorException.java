/*
 * Returned by GraphApiException.create for any code that its switch does not map.
 */
package de.renlavex.facebook.exceptions;

public class
	UnmappedErrorException
 extends GraphApiException
{
  protected UnmappedErrorException(FacebookErrorMessage error)
  {
    super(error);
  }
}
