/*
 * OAuthException subtype that GraphApiException.create returns for error code 2200.
 */
package de.renlavex.facebook.exceptions;

public class
	CallbackVerificationFailedException
 extends OAuthException
{
  protected CallbackVerificationFailedException(FacebookErrorMessage error)
  {
	super(error);
  }
}
