/*
 * Base for OAuth errors; most codes mapped by GraphApiException.create yield a subtype.
 */
package de.renlavex.facebook.exceptions;

public class
	OAuthException
 extends GraphApiException
{
  protected OAuthException(FacebookErrorMessage error)
  {
    super(error);
  }
}
