/*
 * OAuthException subtype that GraphApiException.create returns for error code 1.
 */
package de.renlavex.facebook.exceptions;

public class
	UnknownErrorException
 extends OAuthException
{
  protected UnknownErrorException(FacebookErrorMessage error)
  {
    super(error);
  }
}
