/*
 * Base for Graph API errors whose type is always OAuthException.
 */
package de.renlavex.facebook;

public abstract class OAuthException extends GraphApiException
{
  public OAuthException(String message, int code)
  {
    super(message, "OAuthException", code);
  }
}
