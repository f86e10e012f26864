/*
 * Code 1 error with a fixed message, whatever the response said.
 */
package de.renlavex.facebook;

public class UnknownErrorException extends OAuthException
{
  public UnknownErrorException()
  {
    super("An unknown error has occurred.", 1);
  }
}
