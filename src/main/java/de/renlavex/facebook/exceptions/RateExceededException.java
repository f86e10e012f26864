/*
 * OAuthException subtype that GraphApiException.create returns for error code 613.
 */
package de.renlavex.facebook.exceptions;

public class
	RateExceededException
 extends OAuthException
{
  protected RateExceededException(FacebookErrorMessage error)
  {
    super(error);
  }
}
