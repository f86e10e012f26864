/*
 * OAuthException subtype that GraphApiException.create returns for error code 104.
 */
package de.renlavex.facebook.exceptions;

public class
	AccessTokenRequiredException
 extends OAuthException
{
  protected AccessTokenRequiredException(FacebookErrorMessage error)
  {
    super(error);
  }
}
