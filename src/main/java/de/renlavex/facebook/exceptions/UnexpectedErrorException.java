/*
 * OAuthException subtype that GraphApiException.create returns for error code 2.
 */
package de.renlavex.facebook.exceptions;

public class
	UnexpectedErrorException
 extends OAuthException
{
  protected UnexpectedErrorException(FacebookErrorMessage error)
  {
    super(error);
  }
}
